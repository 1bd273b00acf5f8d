/*
 * Records delivery progress in two ways: addMassLog writes a step record into the Firebase
 * Realtime Database, while addLog and addCallbackLog send form POSTs through the app's Volley
 * queue. The Firebase handles are created once when the class loads and shared by every call. Each
 * POST method keeps its request in a local holder so that its error listener can queue it again
 * once when there is no connection. Responses and errors are only logged.
 */
package net.caldator.phonesender.app;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.caldator.phonesender.helper.SessionManager;

public class FBLoger {
    public static SessionManager session = null;
    /**
     * Created when the class loads. The reference is the database root, so every path written
     * starts at the top level.
     */
    private static FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    private static DatabaseReference databaseReference = firebaseDatabase.getReference();

    private FBLoger() {
        firebaseDatabase.setPersistenceEnabled(true);
    }

    /**
     * Writes to LOG/uid/massIdx/customPhone/sendDatetime/step with setValue, which replaces what
     * is stored there, so logging one step twice for the same recipient and send time keeps only
     * the latest map. The write is asynchronous and its result is not checked. A '/' inside an
     * argument adds path levels, and '.', '#', '$', '[' or ']' make Firebase reject the key.
     */
    public static void addMassLog(final String uid, final String massIdx, final String customPhone, final String sendDatetime, String step, String log) {

        Calendar calendar = Calendar.getInstance();
        // The hh pattern is a 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 both
        // print as 01:05:09. The default locale and time zone apply.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd-hh:mm:ss");
        String time = dateFormat.format(calendar.getTime());
        Map<String, String> innerMap = new HashMap<>();
        innerMap.put("step", step);
        innerMap.put("log", log);
        innerMap.put("time", time);
        databaseReference.child("LOG").child(uid).child(massIdx).child(customPhone).child(sendDatetime)
                .child(step).setValue(innerMap);
    }

    public static void addLog(final String uid, final String massIdx, final String custom_phone, final String send_datetime, final String status) {

        // Holds the request so the error listener can retry it once on a lost connection
        final class ErrorFirstTimeHack {

            boolean first_time = true;
            StringRequest request = null;
        }

        // The listeners are created inside the expression that builds the request, so they cannot
        // name a local variable holding it. They capture this final holder instead, which is
        // filled in before the request is queued.
        final ErrorFirstTimeHack errorFirstTimeHack = new ErrorFirstTimeHack();

        errorFirstTimeHack.request = new StringRequest(
                Request.Method.POST, AppConfig.URL_REQ_MASS_STEP_LOG, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("MSG", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("MSG", error.toString());

                // Only a missing connection is retried, and only once per addLog call: the flag is
                // cleared before the request is queued again, so a second NoConnectionError stops
                // here. Timeouts and server errors are only logged.
                if (error instanceof NoConnectionError) {
                    if (errorFirstTimeHack.first_time) {
                        errorFirstTimeHack.first_time = false;
                        AppController.getInstance().addToRequestQueue(errorFirstTimeHack.request, "req_mass_log");
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("idx", massIdx);
                params.put("send_datetime", send_datetime);
                params.put("custom_phone", custom_phone);
                params.put("status", status);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(errorFirstTimeHack.request, "req_mass_log");
    }

    /**
     * Same flow as addLog, posting to URL_REQ_CALLBACK_STEP_LOG with the uid, the sent index as
     * idx and a fixed req value of kt, under the tag req_kt_log.
     */
    public static void addCallbackLog(final String uid, final String sentIdx) {

        // Holds the request so the error listener can retry it once on a lost connection
        final class ErrorFirstTimeHack {

            boolean first_time = true;
            StringRequest request = null;
        }

        final ErrorFirstTimeHack errorFirstTimeHack = new ErrorFirstTimeHack();

        errorFirstTimeHack.request = new StringRequest(
                Request.Method.POST, AppConfig.URL_REQ_CALLBACK_STEP_LOG, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("addCallbackLog", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("addCallbackLog", error.toString());

                if (error instanceof NoConnectionError) {
                    if (errorFirstTimeHack.first_time) {
                        errorFirstTimeHack.first_time = false;
                        AppController.getInstance().addToRequestQueue(errorFirstTimeHack.request, "req_kt_log");
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("idx", sentIdx);
                params.put("req", "kt");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(errorFirstTimeHack.request, "req_kt_log");
    }
}
