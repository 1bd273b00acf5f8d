package com.gun0912.tedpermission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 권한 요청 진입점. Context 를 받아 아직 부여되지 않은 권한이 있으면
 * TedPermissionActivity 를 띄우고, 리스너와 거절 메시지는 정적 필드에 맡겨 둔다.
 * 호출부 모양: `TedPermission.with(this).setPermissionListener(...)
 * .setPermissions(...).setDeniedMessage(...).check()` / `.request()`.
 */
public class TedPermission {

    /**
     * 대기 중인 요청의 콜백과 거절 메시지. TedPermissionActivity 로 넘기기 위해 정적으로 둔다.
     */
    static PermissionListener pendingListener;
    /**
     * Only one request can be pending: each check() that reaches the activity overwrites both
     * slots.
     */
    static String pendingDeniedMessage;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * API 30 이상에서는 {@code WRITE_EXTERNAL_STORAGE} 를, API 33 이상에서는
     * {@code READ_EXTERNAL_STORAGE} 를 요청 목록에서 걸러 낸다.
     */
    static String[] filterRequestable(String[] permissions) {
        List<String> filtered = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                continue;
            }
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                continue;
            }
            filtered.add(permission);
        }
        // Order and duplicates are kept. On API 33, {CAMERA, READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE} becomes {CAMERA}.
        return filtered.toArray(new String[0]);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener permissionListener;
        private String[] permissions;
        private String deniedMessage;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener permissionListener) {
            this.permissionListener = permissionListener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public void request() {
            check();
        }

        public void check() {
            // Without a listener nothing runs, not even the grant check, since no result could be
            // delivered.
            if (permissionListener == null) {
                return;
            }
            if (permissions == null || permissions.length == 0) {
                permissionListener.onPermissionGranted();
                return;
            }
            // 23 미만에서는 런타임 권한이 없으므로 바로 granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                permissionListener.onPermissionGranted();
                return;
            }

            // filterRequestable 통과한 권한 중 미부여가 하나라도 있으면 activity 로 요청한다.
            // 전부 OK 면 다이얼로그 없이 즉시 granted.
            String[] requestable = filterRequestable(permissions);
            // A list made only of filtered-out storage permissions counts as granted.
            if (requestable.length == 0) {
                permissionListener.onPermissionGranted();
                return;
            }
            boolean allGranted = true;
            for (String permission : requestable) {
                if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // One missing permission is enough; the activity then receives every
                    // requestable entry, including ones already granted.
                    break;
                }
            }
            if (allGranted) {
                permissionListener.onPermissionGranted();
                return;
            }

            // 결과 콜백이 정적 슬롯을 통해 돌아오도록 등록한다.
            pendingListener = permissionListener;
            pendingDeniedMessage = deniedMessage;

            Intent intent = new Intent(context, TedPermissionActivity.class);
            // Carries the filtered list, not the caller's original array.
            intent.putExtra("extra_permissions", requestable);
            // Required when context is not an Activity, such as an application context;
            // startActivity from one throws without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
