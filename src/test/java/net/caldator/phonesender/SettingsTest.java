package net.caldator.phonesender;

import static net.caldator.phonesender.HomeScreenTest.launch;
import static net.caldator.phonesender.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import corestub.CoreServer;

import net.caldator.phonesender.activity.HelpActivity;
import net.caldator.phonesender.activity.SettingsActivity;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.LegalUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The battery exemption, and the settings screen with unpairing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private CoreServer core;

    @After
    public void stopCore() {
        if (core != null) core.stop();
    }

    @Test
    public void batteryExemptionIsShownAndAskedFor() {
        TestSupport.onboarded();
        Activity home = launch();
        // Home asks for the exemption when it launches; the start is consumed here.
        TestSupport.started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals(View.VISIBLE, home.findViewById(R.id.batteryBanner).getVisibility());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("Not exempt: tap to exempt", text(settings.get(), R.id.batteryState));
        settings.get().findViewById(R.id.rowBattery).performClick();
        Intent ask = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // The request names this app's package.
        assertEquals("package:net.caldator.phonesender", ask.getDataString());

        // Marks the app exempt on the shadow PowerManager; settings shows it after resuming, and a
        // new home hides the banner.
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(home.getPackageName(), true);
        settings.pause().resume();
        assertEquals("Exempt", text(settings.get(), R.id.batteryState));
        assertEquals(View.GONE, launch().findViewById(R.id.batteryBanner).getVisibility());
    }

    @Test
    public void rowsOpenHelpAndLegalPagesAndShowTheVersion() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, text(settings, R.id.versionText));
        settings.findViewById(R.id.rowHelp).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.rowPrivacy).performClick();
        // Privacy and terms rows open the URLs from LegalUrls for this context.
        assertEquals(LegalUrls.privacy(settings), shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.rowTerms).performClick();
        assertEquals(LegalUrls.terms(settings), shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.backButton).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Clicks the unpair row and confirms with the positive button of the latest dialog.
     */
    private static AlertDialog confirmUnpair(Activity settings) {
        settings.findViewById(R.id.rowUnpair).performClick();
        // The latest dialog is the androidx AlertDialog from the unpair row.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    @Test
    public void unpairNamesTheWorkspaceAndTheCoreForgetsTheSender() throws Exception {
        core = TestSupport.core("--token", "T-1=Acme");
        TestSupport.pair("T-1", "01012345678");
        CoreSession session = new CoreSession(TestSupport.app());
        session.setAccountName("Acme");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rowUnpair).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This phone will stop sending for Acme.",
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unpairing finishes on another thread, so the test polls until the session is no longer
        // paired.
        TestSupport.waitFor("unpaired", () -> !session.isPaired());
        assertEquals(0, TestSupport.state(core).getJSONArray("senders").length());
        assertTrue(settings.isFinishing());

        // A new home then shows Unpaired in its pill.
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        assertEquals("Unpaired", text(launch(), R.id.statusPill));
    }

    @Test
    public void aRefusedUnpairSaysSoAndKeepsThePairing() {
        core = TestSupport.core();
        CoreSession session = new CoreSession(TestSupport.app());
        session.savePairing("s9", "not-known-to-the-core", "01012345678");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        confirmUnpair(settings);
        // String.valueOf keeps the check from throwing while no toast has appeared.
        TestSupport.waitFor("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unpairing failed"));
        assertTrue(session.isPaired());
        // After a refusal the pairing stays and settings stays open.
        assertFalse(settings.isFinishing());
    }
}
