/*
 * Checks TedPermission's filtering and routing under Robolectric. filterRequestable drops the
 * storage permissions. check or request either answers the listener at once or starts
 * TedPermissionActivity with the permissions to ask. A single listener counts grants in the field
 * granted across the calls, so the expected count of 2 depends on the order of the checks below.
 */
package com.gun0912.tedpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** When TedPermission asks, and what it hands its activity. */
@RunWith(RobolectricTestRunner.class)
public class TedPermissionTest {

    private int granted;

    /**
     * Only grants are counted; denials leave the counter alone.
     */
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            granted++;
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };

    @Test
    public void storagePermissionsAreLeftOutOnNewerAndroid() {
        // Both CAMERA entries survive in their places. So the filter removes only the two storage
        // permissions and neither sorts nor deduplicates.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.CAMERA},
                TedPermission.filterRequestable(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}));
    }

    @Test
    public void grantedOrFilteredListsAnswerAtOnceAndMissingOnesGoToTheActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // This check has no listener and SEND_SMS is not yet granted, yet no activity is started.
        TedPermission.with(app).setPermissions(Manifest.permission.SEND_SMS).check();
        assertNull(shadowOf(app).getNextStartedActivity());

        // WRITE_EXTERNAL_STORAGE is filtered out, leaving nothing to ask, and this counts as the
        // first grant.
        TedPermission.with(app).setPermissionListener(listener)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // After the shadow grants SEND_SMS, this check is the second grant, again without starting
        // an activity.
        TedPermission.with(app).setPermissionListener(listener).setPermissions(Manifest.permission.SEND_SMS).check();
        assertEquals(2, granted);
        assertNull(shadowOf(app).getNextStartedActivity());

        // request is given one granted and one missing permission, and the activity still receives
        // both in order under extra_permissions.
        TedPermission.with(app).setPermissionListener(listener).setDeniedMessage("no")
                .setPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS).request();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS},
                started.getStringArrayExtra("extra_permissions"));
        // The listener and the denied message are kept in TedPermission's static fields for the
        // activity. assertSame proves the stored listener is this very instance.
        assertSame(listener, TedPermission.pendingListener);
        assertEquals("no", TedPermission.pendingDeniedMessage);
    }
}
