/*
 * Launches the app the way the platform does, through the package manager's launch intent, and
 * checks the unpaired home, the first-run onboarding and the help screen. launch and text are also
 * used by CoreJobsTest. Robolectric records activities that clicks start instead of running them,
 * so each check reads the next recorded intent to see where a control leads. Those intents come
 * back in the order the clicks made them.
 */
package net.caldator.phonesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.caldator.phonesender.activity.HelpActivity;
import net.caldator.phonesender.activity.OnboardingActivity;
import net.caldator.phonesender.activity.PairingActivity;
import net.caldator.phonesender.activity.SettingsActivity;
import net.caldator.phonesender.helper.LegalUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home, onboarding and help, launched as Android launches the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The launcher class is resolved at runtime from the manifest, so these tests follow whichever
     * activity is declared as launcher.
     */
    static Activity launch() {
        Intent launch = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // the activity has no view with that id.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unpairedHomeAndItsMenu() {
        // Onboarding is done and permissions are granted, so home shows itself instead of starting
        // onboarding, and the permission banner stays hidden.
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        Activity home = launch();
        assertEquals("Unpaired", text(home, R.id.statusPill));
        assertEquals("Pair with workspace", text(home, R.id.pairButton));
        // While unpaired, the service switch is disabled and the workspace row is removed from the
        // layout.
        assertFalse(home.findViewById(R.id.serviceSwitch).isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.rowWorkspace).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.permBanner).getVisibility());

        home.findViewById(R.id.pairButton).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.menuHelp).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.menuSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.menuPrivacy).performClick();
        // Privacy opens a view of LegalUrls.privacy, matched on the intent's data string.
        assertEquals(LegalUrls.privacy(home), shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstLaunchOpensOnboardingWhoseAgreeStoresItAndAsksPermissions() {
        // With nothing stored, the first launch starts onboarding.
        Activity home = launch();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent is replayed so onboarding gets the same extras home gave it.
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        onboarding.findViewById(R.id.privacyLink).performClick();
        assertEquals(LegalUrls.privacy(onboarding), shadowOf(onboarding).getNextStartedActivity().getDataString());
        onboarding.findViewById(R.id.termsLink).performClick();
        assertEquals(LegalUrls.terms(onboarding), shadowOf(onboarding).getNextStartedActivity().getDataString());

        onboarding.findViewById(R.id.agreeButton).performClick();
        // Agree stores onboarded=true in the ps preferences, starts TedPermission's activity to
        // ask permissions, and finishes onboarding.
        assertTrue(TestSupport.app().getSharedPreferences("ps", 0).getBoolean("onboarded", false));
        assertEquals("com.gun0912.tedpermission.TedPermissionActivity",
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void helpGoesBackAndWritesToSupport() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.contactButton).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        // Contact builds a SENDTO mail intent with a fixed address and the support subject.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@company.example", mail.getDataString());
        assertEquals("Phone Sender support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Back finishes the help activity instead of starting another screen.
        help.findViewById(R.id.backButton).performClick();
        assertTrue(help.isFinishing());
    }
}
