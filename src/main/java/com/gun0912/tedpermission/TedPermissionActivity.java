package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for the permissions in "extra_permissions" and reports the answer to the listener
 * that TedPermission left pending; shows the denied message when one was set.
 */
public class TedPermissionActivity extends Activity {

    private static final int REQ_PERMISSION = 10;

    private PermissionListener listener;
    private String deniedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = TedPermission.pendingListener;
        deniedMessage = TedPermission.pendingDeniedMessage;
        TedPermission.pendingListener = null;
        TedPermission.pendingDeniedMessage = null;
        String[] permissions = getIntent().getStringArrayExtra("extra_permissions");
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        requestPermissions(permissions, REQ_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            finish();
            return;
        }
        if (listener != null) listener.onPermissionDenied(denied);
        if (TextUtils.isEmpty(deniedMessage)) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .show();
    }
}
