package net.caldator.phonesender.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import net.caldator.phonesender.BuildConfig;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the Core server. Every call goes to CoreSession.getBaseUrl() plus an AppConfig.CORE_*
 * path through AppController's Volley queue; a sender's calls carry its secret as a bearer token.
 * The callback, which may be null, runs on the main thread.
 */
public final class CoreApi {

    public interface Cb {
        void onResult(boolean ok, JSONObject json, String errMsg);
    }

    private CoreApi() {}

    public static void pair(Context c, String pairingToken, String phoneNumber, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_PAIR, null,
                body("pairing_token", pairingToken, "phone_number", phoneNumber), cb);
    }

    public static void unpair(Context c, String secret, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_SENDER_UNPAIR, secret, new JSONObject(), cb);
    }

    public static void getMe(Context c, String secret, Cb cb) {
        call(c, Request.Method.GET, AppConfig.CORE_SENDER_ME, secret, null, cb);
    }

    public static void heartbeat(Context c, String secret, int battery, Cb cb) {
        String carrier = "";
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getNetworkOperatorName() != null) carrier = tm.getNetworkOperatorName();
        call(c, Request.Method.POST, AppConfig.CORE_HEARTBEAT, secret,
                body("battery", battery, "carrier", carrier), cb);
    }

    public static void updatePushToken(Context c, String secret, String token, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_PUSH_TOKEN, secret, body("token", token), cb);
    }

    public static void checkAppVersion(Context c, Cb cb) {
        call(c, Request.Method.GET, AppConfig.CORE_APP_VERSION + "?version_code=" + BuildConfig.VERSION_CODE
                + "&version_name=" + BuildConfig.VERSION_NAME, null, null, cb);
    }

    public static void inboundCall(Context c, String secret, String callType, String phoneNumber, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_INBOUND_CALL, secret,
                body("call_type", callType, "phone_number", phoneNumber), cb);
    }

    public static void pull(Context c, String secret, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_PULL, secret, new JSONObject(), cb);
    }

    public static void result(Context c, String secret, String dispatchId, String status, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_RESULT, secret,
                body("dispatch_id", dispatchId, "status", status), cb);
    }

    public static void sendFailure(Context c, String secret, String dispatchId, String error, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_SEND_FAILURE, secret,
                body("dispatch_id", dispatchId, "error", error), cb);
    }

    public static void eventKeywords(Context c, String secret, Cb cb) {
        call(c, Request.Method.GET, AppConfig.CORE_INBOUND_KEYWORDS, secret, null, cb);
    }

    public static void backfill(Context c, String secret, JSONArray messages, Cb cb) {
        call(c, Request.Method.POST, AppConfig.CORE_INBOUND_BACKFILL, secret, body("messages", messages), cb);
    }

    private static JSONObject body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception ignored) {
        }
        return json;
    }

    private static void call(Context c, int method, String path, final String secret, JSONObject body, final Cb cb) {
        String url = new CoreSession(c).getBaseUrl() + path;
        JsonObjectRequest req = new JsonObjectRequest(method, url, body,
                json -> { if (cb != null) cb.onResult(true, json, null); },
                error -> {
                    if (cb == null) return;
                    String msg = String.valueOf(error);
                    JSONObject json = null;
                    if (error.networkResponse != null) {
                        try {
                            json = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                            msg = json.optString("error", msg);
                        } catch (Exception ignored) {
                        }
                    }
                    cb.onResult(false, json, msg);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (secret != null && !secret.isEmpty()) headers.put("Authorization", "Bearer " + secret);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(req, "core");
    }
}
