/*
 * Runs the app's Core-facing jobs against a local Core server started per test. stopCore stops it
 * after each test unless the test already stopped it and set the field to null. The pairing test
 * moves PairingActivity through a missing, a refused and an accepted token, then checks home's
 * server-computed status and its switch to Offline once the server is gone. The call test feeds
 * phone-state broadcasts to CallReceiver and reads the recorded calls back from the server. The
 * update test follows the banner and dialog shown for a newer version.
 */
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
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import corestub.CoreServer;

import net.caldator.phonesender.activity.PairingActivity;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.service.CallReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pairing, status while paired, the app update and call reporting, against the Core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Nulled by a test that stops the server itself, so stopCore does not stop it twice.
     */
    private CoreServer core;

    @After
    public void stopCore() {
        if (core != null) core.stop();
    }

    @Test
    public void pairingThenHomeShowsTheStatusTheCoreComputed() throws Exception {
        // T-1 is the only token the server accepts here. --cap 300 returns below as the 300 in 0 /
        // 300 and in the carrier limit line.
        core = TestSupport.core("--token", "T-1=Acme", "--cap", "300");
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        TelephonyManager tm = (TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The line number in international form is expected back localized as 01012345678 in the
        // phone field and on home.
        shadowOf(tm).setLine1Number("+82 10-1234-5678");
        shadowOf(tm).setNetworkOperatorName("KT");
        // A battery capacity of 77 later shows on home as 77%.
        shadowOf((BatteryManager) TestSupport.app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);

        Activity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        assertEquals("01012345678", text(pairing, R.id.phoneInput));
        pairing.findViewById(R.id.pairButton).performClick();
        // With the token field empty, the click sets the need-token status at once, without
        // waiting on the network.
        assertEquals(pairing.getString(R.string.pair_status_need_token), text(pairing, R.id.pairStatus));

        ((EditText) pairing.findViewById(R.id.tokenInput)).setText("T-2");
        pairing.findViewById(R.id.pairButton).performClick();
        // The server does not know T-2, so pairing fails and nothing is saved, as the next
        // assertion shows.
        TestSupport.waitFor("refusal", () -> text(pairing, R.id.pairStatus).startsWith("Pairing failed"));
        assertFalse(new CoreSession(pairing).isPaired());

        ((EditText) pairing.findViewById(R.id.tokenInput)).setText("T-1");
        pairing.findViewById(R.id.pairButton).performClick();
        // Finishing the activity marks a successful pairing, after which the session reads as
        // paired.
        TestSupport.waitFor("pairing", pairing::isFinishing);
        assertTrue(new CoreSession(pairing).isPaired());

        Activity home = launch();
        // The heartbeat and the status call race; once the heartbeat is in, a reload shows online.
        TestSupport.waitFor("heartbeat", () -> TestSupport.state(core).optJSONArray("senders")
                .optJSONObject(0).has("last_heartbeat"));
        reload(home);
        TestSupport.waitFor("status", () -> text(home, R.id.statusPill).equals("Online"));
        assertEquals("01012345678", text(home, R.id.valPhone));
        assertEquals("77%", text(home, R.id.valBattery));
        assertEquals("0 / 300", text(home, R.id.valToday));
        assertEquals("KT", text(home, R.id.valCarrier));
        // The carrier limit line combines the carrier name, the 300 cap and the count used so far
        // (0).
        assertEquals("KT: 300 a day, 240+ on at most 10 days (0 used)", text(home, R.id.valCarrierLimit));
        assertEquals("Acme", text(home, R.id.valWorkspace));
        // Enabled only once paired; the unpaired home test checks it disabled.
        assertTrue(home.findViewById(R.id.serviceSwitch).isEnabled());

        // With the server stopped and the field nulled, the next reload cannot reach Core, and
        // home shows Offline.
        core.stop();
        core = null;
        reload(home);
        TestSupport.waitFor("offline", () -> text(home, R.id.statusPill).equals("Offline"));
    }

    private static void reload(Activity home) {
        // A package-scoped ACTION_SEND_RESULT broadcast makes home reload its status, as the
        // Offline check after the server stops relies on.
        home.sendBroadcast(new Intent(AppConfig.ACTION_SEND_RESULT).setPackage(home.getPackageName()));
    }

    @Test
    public void callsAreReportedAsMissedOrReceived() throws Exception {
        core = TestSupport.core("--token", "T-1");
        TestSupport.pair("T-1", "01012345678");
        // Ringing then idle, with no off-hook, must be recorded as missed. Ringing, off-hook then
        // idle must be recorded as received.
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
        // Both calls are sent to Core in the background, so the test polls the server state until
        // two are recorded.
        TestSupport.waitFor("calls", () -> TestSupport.state(core).optJSONArray("calls").length() == 2);
        JSONArray calls = TestSupport.state(core).getJSONArray("calls");
        assertEquals("missed", calls.getJSONObject(0).getString("call_type"));
        assertEquals("received", calls.getJSONObject(1).getString("call_type"));
        assertEquals("01055556666", calls.getJSONObject(1).getString("phone_number"));
    }

    private static void call(String... states) {
        for (String state : states) {
            Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01055556666");
            // Calls onReceive directly with the app context, so the states reach the receiver one
            // after another in the given order.
            new CallReceiver().onReceive(TestSupport.app(), i);
        }
    }

    @Test
    public void aNewerVersionShowsTheBannerAndDialogThenFetched() {
        core = TestSupport.core("--latest", "1.0.2.500");
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        TestSupport.grant(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity home = launch();
        TestSupport.waitFor("update banner", () -> home.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
        assertEquals("Version 1.0.2.500 is available.", text(home, R.id.updateBannerText));
        // The update dialog is the most recent dialog shown. Its positive button starts the
        // download.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("click", () -> true);
        // The positive button starts a view of the download address the server returned, and the
        // banner then switches to its downloaded wording.
        assertEquals("https://app-vendor.example/download", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(text(home, R.id.updateBannerText).contains("was downloaded"));
    }
}
