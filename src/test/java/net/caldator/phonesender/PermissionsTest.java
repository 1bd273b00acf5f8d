/*
 * Robolectric tests of the SMS and phone permission flow: home's request through
 * TedPermissionActivity, home's banner naming what is missing, and PermissionGateActivity. Each
 * test sets preferences and grants through TestSupport, launches with HomeScreenTest.launch and
 * reads views with HomeScreenTest.text. answerHomeRequest plays the user: it takes the recorded
 * TedPermission start, builds that activity from its intent and feeds it results. Grants live on
 * the Robolectric application shadow, so they must be in place before the result callback or the
 * relaunch that reads them.
 */
package net.caldator.phonesender;

import static net.caldator.phonesender.HomeScreenTest.launch;
import static net.caldator.phonesender.HomeScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;

import net.caldator.phonesender.activity.PermissionGateActivity;
import net.caldator.phonesender.helper.PermissionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The permission requests, home's banner and the permission gate. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * The three permissions home must ask for, in this order; the same array is handed back as the
     * answered permissions.
     */
    private static final String[] SEND_AND_PHONE = {Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};

    /** Home asks through TedPermission; the user answers the SMS and phone permissions with result. */
    private static Activity answerHomeRequest(Activity home, int result) {
        // TestSupport.started drains the started-activity queue up to the first TedPermission
        // start, so home must already have made that start.
        Intent request = TestSupport.started(TedPermissionActivity.class);
        String[] asked = request.getStringArrayExtra("extra_permissions");
        // Only the first three requested permissions are compared, so the request may carry more
        // after them; with fewer than three, copyOf pads with null and the assertion fails.
        assertArrayEquals(SEND_AND_PHONE, java.util.Arrays.copyOf(asked, 3));
        Activity ted = Robolectric.buildActivity(TedPermissionActivity.class, request).setup().get();
        int[] results = new int[SEND_AND_PHONE.length];
        java.util.Arrays.fill(results, result);
        // The shadow is granted before the callback so anything checking afterwards sees the
        // grant; a denial leaves the shadow unchanged.
        if (result == PackageManager.PERMISSION_GRANTED) TestSupport.grantSendAndPhone();
        // Every permission gets the same result, so this helper cannot model a partial grant.
        ted.onRequestPermissionsResult(10, SEND_AND_PHONE, results);
        return ted;
    }

    @Test
    public void grantingHidesTheBanner() {
        // The onboarded preference is set first; nothing is granted yet, so the first home shows
        // the banner.
        TestSupport.onboarded();
        Activity home = launch();
        assertEquals(View.VISIBLE, home.findViewById(R.id.permBanner).getVisibility());
        Activity ted = answerHomeRequest(home, PackageManager.PERMISSION_GRANTED);
        assertTrue(ted.isFinishing());
        // A fresh launch is needed to see the granted state; the first home is not checked again.
        Activity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.permBanner).getVisibility());
        assertEquals("Unpaired", text(again, R.id.statusPill));
    }

    @Test
    public void denyingShowsTheMessageThenTheBannerOpensAppInfo() {
        TestSupport.onboarded();
        Activity home = launch();
        // Drains the start made when home launched, so the start taken in answerHomeRequest is the
        // one the banner button makes.
        TestSupport.started(TedPermissionActivity.class);
        home.findViewById(R.id.permBannerButton).performClick();

        answerHomeRequest(home, PackageManager.PERMISSION_DENIED);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_denied), shadowOf(denied).getMessage().toString());
        // After a denial each of the three permissions is recorded as asked in PermissionState.
        for (String p : SEND_AND_PHONE) assertTrue(PermissionState.wasAsked(home, p));

        // With every permission recorded as asked, the banner no longer offers a request but names
        // the missing permissions and opens App Info.
        Activity again = launch();
        assertTrue(text(again, R.id.permBannerText).startsWith("SMS and phone permissions missing"));
        assertEquals("Open App Info", text(again, R.id.permBannerButton));
        again.findViewById(R.id.permBannerButton).performClick();
        Intent info = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
    }

    @Test
    public void bannerNamesWhatIsMissing() {
        TestSupport.onboarded();
        TestSupport.grant(Manifest.permission.READ_PHONE_STATE);
        // Only READ_PHONE_STATE granted, so the banner names SMS.
        assertTrue(text(launch(), R.id.permBannerText).startsWith("SMS permission missing"));
        // Phone state is taken back and SEND_SMS granted, so the banner now names the phone
        // permission and the pill says it needs permission.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        Activity home = launch();
        assertTrue(text(home, R.id.permBannerText).startsWith("Phone permission missing"));
        assertEquals("Needs permission", text(home, R.id.statusPill));
    }

    @Test
    public void gateListsWhatIsMissingAsksAndClosesOnceGranted() {
        // No onboarded flag and only READ_PHONE_STATE granted, so the gate lists Send SMS.
        TestSupport.grant(Manifest.permission.READ_PHONE_STATE);
        org.robolectric.android.controller.ActivityController<PermissionGateActivity> gate =
                Robolectric.buildActivity(PermissionGateActivity.class).setup();
        String sub = ((TextView) gate.get().findViewById(R.id.gateSub)).getText().toString();
        assertTrue(sub.contains("Send SMS"));
        // No line of the list reads "Phone" followed by a line break.
        assertFalse(sub.contains("Phone\n"));
        gate.get().findViewById(R.id.gateOpenButton).performClick();
        // Confirms the open button started TedPermission; that start is consumed here.
        TestSupport.started(TedPermissionActivity.class);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        // Pausing and resuming makes the gate look again; with SEND_SMS now granted it finishes.
        gate.pause().resume();
        assertTrue(gate.get().isFinishing());
    }
}
