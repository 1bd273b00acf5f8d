/*
 * Posts a high-priority notification asking the user to grant a permission, unless the permission
 * that the kind needs is already held. show chooses the check and the text by kind, creates the
 * channel on Android 8 and later, then posts one notification whose tap opens
 * PermissionGateActivity. Every failure is logged and swallowed, so callers never see an
 * exception.
 */
package net.caldator.phonesender.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.caldator.phonesender.R;
import net.caldator.phonesender.activity.PermissionGateActivity;

/**
 * 필요한 권한이 없을 때 띄우는 안내 알림.
 * 탭 → PermissionGateActivity. 권한이 이미 있으면 알림을 생략한다.
 */
public final class PermissionNudgeNotifier {

    private static final String TAG = "PermissionNudge";
    private static final String CHANNEL_ID = "permission_missing";
    /**
     * Used both as the notification ID and as the PendingIntent request code, so a repeat call
     * replaces the earlier notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4802;

    /** 알림 목적 구분 — 문자 발송(SEND_SMS) vs 전화번호 읽기(READ) 안내를 다른 문구로.
     *  kind 미지정은 발송 문구. */
    public static final String KIND_SEND = "send";
    public static final String KIND_IMAGE = "image";

    private PermissionNudgeNotifier() {}

    /** 기본 — 문자 발송(SEND_SMS) 안내. */
    public static void show(Context context) {
        show(context, KIND_SEND);
    }

    /** kind==KIND_IMAGE → 전화번호 읽기(READ) 안내(이미지 발송용). 그 외 → 발송 안내. */
    public static void show(Context context, String kind) {
        try {
            // Any kind other than KIND_IMAGE, including null, takes the send path, because equals
            // is called on the constant.
            boolean isImage = KIND_IMAGE.equals(kind);
            if (isImage) {
                // 이미지 발송은 전화번호 읽기 권한을 확인.
                if (PermissionState.canReadLineNumber(context)) {
                    Log.i(TAG, "권한이 이미 있음 — 알림 생략(" + kind + ")");
                    return;
                }
            } else {
                if (PermissionGateActivity.hasSendSms(context)) {
                    Log.i(TAG, "권한이 이미 있음 — 알림 생략(" + kind + ")");
                    return;
                }
            }
            // On API 26 and later the channel has to exist before notify, or the notification is
            // not shown.
            ensureChannel(context);

            // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT
            // refreshes a PendingIntent that already matches this request code and intent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent open = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    PermissionGateActivity.intent(context),
                    piFlags);

            String text = context.getString(
                    isImage ? R.string.permnotif_body_image : R.string.permnotif_body);
            String title = context.getString(
                    isImage ? R.string.permnotif_title_image : R.string.permnotif_title);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setContentIntent(open);

            NotificationManagerCompat.from(context)
                    .notify(NOTIFICATION_ID, builder.build());
            Log.i(TAG, "권한 안내 알림 표시(" + kind + ")");
        } catch (Throwable t) {
            // 알림은 best-effort — 실패해도 호출부로 예외를 넘기지 않는다.
            Log.w(TAG, "권한 안내 알림 실패(무시): " + t.getMessage());
        }
    }

    private static void ensureChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left untouched, so the name, description and importance below
        // take effect only when the channel is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.permnotif_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.permnotif_channel_desc));
        nm.createNotificationChannel(channel);
    }
}
