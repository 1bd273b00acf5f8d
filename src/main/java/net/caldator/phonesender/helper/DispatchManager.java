package net.caldator.phonesender.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import net.caldator.phonesender.activity.PermissionGateActivity;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pulls the messages the Core has queued for this sender, sends each one from the phone and
 * reports how it went.
 */
public final class DispatchManager {

    private static final String TAG = "DispatchManager";

    private DispatchManager() {}

    public static void pullAndSend(final Context context) {
        final CoreSession session = new CoreSession(context);
        if (!session.isPaired()) return;
        if (!PermissionGateActivity.hasSendSms(context)) {
            PermissionNudgeNotifier.show(context);
            return;
        }
        final Context app = context.getApplicationContext();
        CoreApi.pull(app, session.getSenderSecret(), (ok, json, errMsg) -> {
            JSONArray messages = json == null ? null : json.optJSONArray("messages");
            if (!ok || messages == null || messages.length() == 0) return;
            // Once every report is answered, the app's screens reload what the Core counted.
            final AtomicInteger pending = new AtomicInteger(messages.length());
            final CoreApi.Cb reported = (rOk, rJson, rErr) -> {
                if (pending.decrementAndGet() == 0) {
                    app.sendBroadcast(new Intent(AppConfig.ACTION_SEND_RESULT).setPackage(app.getPackageName()));
                }
            };
            // Sending and loading an image block, so they run off the main thread.
            new Thread(() -> {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m != null) send(app, session, m, reported);
                    else reported.onResult(false, null, null);
                }
            }).start();
        });
    }

    private static void send(Context context, CoreSession session, JSONObject m, CoreApi.Cb reported) {
        String id = m.optString("dispatch_id");
        String to = m.optString("to");
        String text = m.optString("text");
        String imageUrl = m.optString("image_url", "");
        String secret = session.getSenderSecret();
        try {
            if (!imageUrl.isEmpty()) {
                if (!PermissionState.canReadLineNumber(context)) {
                    PermissionNudgeNotifier.show(context, PermissionNudgeNotifier.KIND_IMAGE);
                    CoreApi.sendFailure(context, secret, id, "phone permission missing", reported);
                    return;
                }
                sendImage(context, to, text, imageUrl, id);
            } else {
                // The default SMS subscription's manager: the same one getDefault() stands for.
                SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
                ArrayList<String> parts = sms.divideMessage(text);
                if (parts.size() > 1) sms.sendMultipartTextMessage(to, null, parts, null, null);
                else sms.sendTextMessage(to, null, text, null, null);
            }
            CoreApi.result(context, secret, id, "sent", reported);
        } catch (Exception e) {
            Log.w(TAG, "send failed " + id, e);
            CoreApi.sendFailure(context, secret, id, String.valueOf(e.getMessage()), reported);
        } finally {
            session.setLastDispatchId(id);
        }
    }

    private static void sendImage(Context context, String to, String text, String imageUrl, String id) {
        net.caldator.phonesender.service.Settings apn = net.caldator.phonesender.service.Settings.get(context);
        Settings sendSettings = new Settings();
        sendSettings.setMmsc(apn.getMmsc());
        sendSettings.setProxy(apn.getMmsProxy());
        sendSettings.setPort(apn.getMmsPort());
        sendSettings.setUseSystemSending(false);
        Transaction transaction = new Transaction(context, sendSettings);
        Message message = new Message(text, to, "");
        Bitmap image = AppController.loadMmsImage(context, imageUrl);
        if (image != null) message.setImage(image);
        transaction.mSendLogID = id;
        transaction.mMessageType = "mms";
        ConnectivityManager.NetworkCallback callback = AppController.bindCellularForSend(context);
        try {
            transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
        } finally {
            AppController.unbindCellularForSend(context, callback);
        }
    }
}
