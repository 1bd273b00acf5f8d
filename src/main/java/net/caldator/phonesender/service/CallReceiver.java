/*
 * Follows call broadcasts to classify each finished call as outgoing, received or missed, then
 * reports it with the other party's number through CoreApi. Flags and the number are static
 * because each broadcast may reach a new receiver instance, so state must outlive a single
 * onReceive. They are reset when the phone returns to idle. A report goes out only when the
 * CoreSession is paired and a number is known, and goAsync keeps the broadcast open until the
 * request's callback runs.
 */
package net.caldator.phonesender.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;

import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "CallReceiver";

    /**
     * Static so they carry over between the separate broadcasts that make up one call.
     */
    private static boolean ringing = false;
    private static boolean offhook = false;
    private static boolean outgoing = false;
    private static String peer = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) return;

            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                outgoing = true;
                String n = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // The call is only marked here; it is classified later, when the state broadcast
                // reports IDLE.
                if (n != null && !n.isEmpty()) peer = n;
                return;
            }
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) return;

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Only a non-empty number overwrites peer, so a later broadcast without the extra
            // keeps the value already seen.
            if (incoming != null && !incoming.isEmpty()) peer = incoming;

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                ringing = true;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                offhook = true;
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // 통화 종료 시점 — 이번 콜 종류 산출
                String callKind = null;
                // Checked first because an outgoing call also goes off-hook; e.g. outgoing true
                // with offhook true gives "outgoing".
                if (outgoing) {
                    callKind = "outgoing";
                } else if (ringing && offhook) {
                    callKind = "received";
                } else if (ringing && !offhook) {
                    // Rang but never answered, e.g. ringing true and offhook false gives "missed";
                    // IDLE with no flags set leaves callKind null and nothing is reported.
                    callKind = "missed";
                }
                if (callKind != null) report(context.getApplicationContext(), callKind, peer);

                // 다음 콜을 위해 상태 리셋
                ringing = false;
                offhook = false;
                outgoing = false;
                peer = "";
            }
        } catch (Exception e) {
            // Catches every exception so a malformed broadcast is only logged and never crashes
            // the app.
            Log.e(TAG, "onReceive 오류", e);
        }
    }

    private void report(Context context, String callKind, String phoneNumber) {
        CoreSession session = new CoreSession(context);
        // Skips the report when the session is not paired or no number was captured.
        if (!session.isPaired() || phoneNumber == null || phoneNumber.isEmpty()) {
            Log.d(TAG, "콜백 중계 생략 type=" + callKind + " peer=" + phoneNumber);
            return;
        }
        Log.i(TAG, "콜백 중계: " + callKind + " peer=" + phoneNumber);

        // goAsync keeps the broadcast pending after onReceive returns while the network request
        // runs; pr must be finished once, which the callback does on success and failure alike.
        final BroadcastReceiver.PendingResult pr = goAsync();
        CoreApi.inboundCall(context, session.getSenderSecret(), callKind, phoneNumber, new CoreApi.Cb() {
            @Override
            public void onResult(boolean success, JSONObject response, String errorMessage) {
                // Any exception from finish is swallowed so the callback itself cannot throw.
                try { pr.finish(); } catch (Exception ignore) {}
            }
        });
    }
}
