package net.caldator.phonesender.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 런타임 권한 판정.
 *
 * 권한별로 부족 여부와, "다시 요청 가능(can_ask)" 인지 "영구거부(blocked)" 인지를 구분한다.
 *
 * API 23+ 에서만 Mode 가 의미 있음(미만은 설치 시 부여 → 항상 GRANTED).
 */
public final class PermissionState {

    private PermissionState() {}

    /** 권한별 상태. */
    public enum Mode {
        /** 허용됨 — 추가 조치 불필요. */
        GRANTED,
        /** 거부되었으나 아직 묻지 않았거나 직전에 거부 — requestPermissions 로 다시 요청 가능("다시 시도"). */
        CAN_ASK,
        /** 영구거부(Don't ask again) — 권한 팝업이 뜨지 않음 → 설정 앱으로 직접 이동 필요. */
        BLOCKED
    }

    /** 문자 발송 권한. */
    public static final String SEND = Manifest.permission.SEND_SMS;

    /** 버전별 폰 상태/번호 권한. API 26 이상은 READ_PHONE_NUMBERS 를 함께 포함. */
    public static String[] phonePermissions() {
        // READ_PHONE_NUMBERS exists only from API 26, so it is listed only there.
        if (Build.VERSION.SDK_INT >= 26) {
            return new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS
            };
        }
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }

    /** 권한 보유 여부(API<23 에서는 항상 true). */
    public static boolean granted(Context context, String permission) {
        // Below API 23, permissions are granted at install time, so this always returns true.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 전화번호 읽기(READ_PHONE_STATE / READ_PHONE_NUMBERS 중 하나라도) 허용 여부.
     */
    public static boolean canReadLineNumber(Context context) {
        // Any single grant is enough. On API 26+, either of the two permissions returns true.
        for (String permission : phonePermissions()) {
            if (granted(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /** 권한 하나의 상태를 판정(허용/재요청가능/영구거부). */
    public static Mode of(Activity activity, String permission) {
        // BLOCKED depends on markAsked having been called after each request. Without that record,
        // a permanently denied permission reads as CAN_ASK.
        if (granted(activity, permission)) {
            return Mode.GRANTED;
        }
        if (Build.VERSION.SDK_INT < 23) {
            // 설치 시 부여 권한이라 원칙상 도달 안 함(방어적 GRANTED).
            return Mode.GRANTED;
        }
        // shouldShowRequestPermissionRationale:
        //   - 첫 요청 전 / 'Don't ask again' 설정 → false
        //   - 한 번 거부되었으나 'Don't ask' 미설정 → true (재요청 가능 신호)
        boolean canAsk = activity.shouldShowRequestPermissionRationale(permission);
        if (canAsk) {
            return Mode.CAN_ASK;
        }
        // canAsk false: 아직 한 번도 안 물었거나(→ CAN_ASK, 첫 요청 대상) 영구거부.
        // 기록된 "요청했음"이 있는데 canAsk false 면 영구거부로 본다.
        return wasAsked(activity, permission) ? Mode.BLOCKED : Mode.CAN_ASK;
    }

    /**
     * 여러 권한 중 가장 나쁜 상태를 대표로 반환.
     * 우선순위: BLOCKED > CAN_ASK > GRANTED.
     */
    public static Mode worst(Activity activity, String... permissions) {
        // BLOCKED returns at once because nothing ranks higher. No permissions gives GRANTED. For
        // example, {GRANTED, CAN_ASK} gives CAN_ASK.
        Mode worst = Mode.GRANTED;
        for (String p : permissions) {
            Mode m = of(activity, p);
            if (m == Mode.BLOCKED) {
                return Mode.BLOCKED;
            }
            if (m == Mode.CAN_ASK) {
                worst = Mode.CAN_ASK;
            }
        }
        return worst;
    }

    /** 주어진 권한 중 아직 허용되지 않은 권한 목록. */
    public static List<String> missing(Context context, String... permissions) {
        // Keeps the input order. An empty list means all are granted, which is always the case
        // below API 23.
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            if (!granted(context, p)) {
                list.add(p);
            }
        }
        return list;
    }

    // ── canAsk vs blocked 구분을 위한 "요청했음" 기록(권한별) ──
    private static final String PREF = "ps";
    /**
     * The key is the prefix plus the permission name, for example
     * "perm_asked_android.permission.SEND_SMS".
     */
    private static final String KEY_ASKED = "perm_asked_";

    /** 권한 요청을 실제로 띄운 직후 호출(거부든 허용이든 '물어봤음' 사실 기록). */
    public static void markAsked(Context context, String permission) {
        // Nothing in this class clears the flag, so it stays set through later grants and
        // revocations.
        prefs(context).edit().putBoolean(KEY_ASKED + permission, true).apply();
    }

    public static boolean wasAsked(Context context, String permission) {
        return prefs(context).getBoolean(KEY_ASKED + permission, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 앱 설정 상세 화면으로 이동(BLOCKED 권한 복구용). */
    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets this start from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            // 설정 화면 진입 실패는 무시.
        }
    }
}
