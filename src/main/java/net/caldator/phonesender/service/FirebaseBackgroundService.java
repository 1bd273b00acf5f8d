/*
 * Runs as an unbound background service that, once a logged-in user and a phone number are known,
 * listens under MASS/<phone number> in the Firebase Realtime Database and turns each added child
 * into an outgoing message sent through the klinker send_message library. onCreate reads the
 * session and the SIM line number and attaches the child listener; onDestroy detaches it and shuts
 * down the send executor. Each added child refreshes the MMS settings on the main thread and then
 * queues one send on a single background thread, which binds cellular networking around the send.
 * Helper methods post send-result and mass-message updates to the server with Volley, resending
 * once on a connection error.
 */
package net.caldator.phonesender.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.gun0912.tedpermission.util.ObjectUtils;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.caldator.phonesender.R;
import net.caldator.phonesender.activity.MainActivity;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.AppController;
import net.caldator.phonesender.helper.PhoneFmt;
import net.caldator.phonesender.helper.SessionManager;
import net.caldator.phonesender.model.SMSModel;

public class FirebaseBackgroundService extends Service {
    private String TAG = "FBService";
    private static String callFrom = "kt";
    /**
     * User id from the session, set in onCreate and posted as uid by the log requests.
     */
    private static String mb_id;
    /**
     * Formatted line number used as the child key under MASS; stays "0" when onCreate returns
     * early for lack of a login.
     */
    private static String user_hp = "0";
    private static Boolean OUT = false;
    private static Boolean OFFHOOK = false;
    private static Boolean RINGING = false;
    private DatabaseReference mPostReference;
    private static ArrayList<SMSModel> messageList;
    private FirebaseDatabase database;
    private static String sendto;
    private static String type;
    private AppController mApp;
    private Context context;
    // Written on the main thread and read by the send thread.
    private volatile Settings settings;
    private ChildEventListener eventListener;
    // One thread, so sends run one after another, off the main thread.
    private final ExecutorService sendQueue = Executors.newSingleThreadExecutor();
    enum STATE {
        CALL_RECEIVE,
        CALL_SEND,
        CALL_UNRECEIVE
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();

        SessionManager session = new SessionManager(context);
        mb_id = session.getUID();
        // Without a login or uid the service stays idle: no database reference or listener is
        // created, which is why onDestroy checks eventListener for null before touching
        // mPostReference.
        if (!session.isLoggedIn() || mb_id.isEmpty()) {
            return;
        }

        database = FirebaseDatabase.getInstance();
        mPostReference = database.getReference();

        /* 전화번호 불러오기 */
        try {
            // Any failure while reading the line number, such as a SecurityException from missing
            // phone permission, falls back to a string resource so the listener still gets a key.
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            user_hp = getPhoneNumber(mgr.getLine1Number()); // 안드로이드 폰번호
        }
        catch (Exception ex) {
            user_hp = getString(R.string.hpnumber_permission_denied);
        }
        // A SIM that holds no number gives "", which would put the listener on MASS itself.
        if (TextUtils.isEmpty(user_hp)) {
            user_hp = getString(R.string.hpnumber_permission_denied);
        }

        // Only additions are handled; changes, removals, moves and cancellation are ignored.
        // Firebase also reports every child already present when the listener attaches as added,
        // so entries waiting at startup are sent too.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
                Log.i(TAG, "onChildAdded:" + dataSnapshot.getKey());
                SMSModel smsModel = dataSnapshot.getValue(SMSModel.class);
                if (!ObjectUtils.isEmpty(smsModel)) {
                    // The settings are loaded here on the main thread before the send is queued;
                    // if APN setup starts, its callback may replace them while the send is still
                    // waiting.
                    initSettings();
                    reqMessage(smsModel);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Each phone number listens only to its own branch, MASS/<user_hp>.
        mPostReference.child("MASS").child(user_hp).addChildEventListener(eventListener);
    }

    @Override
    public void onDestroy() {
        // Detach the listener so nothing is sent for a service that is gone; queued sends finish.
        if (eventListener != null) {
            mPostReference.child("MASS").child(user_hp).removeEventListener(eventListener);
        }
        // Runs after the listener is removed, so no new sends arrive; shutdown lets queued sends
        // finish, but a later execute call would be rejected with RejectedExecutionException.
        sendQueue.shutdown();
        super.onDestroy();
    }

    /**
     * Shows a notification that reopens MainActivity; the fixed id 1 means each call replaces the
     * previous notification, and FLAG_ONE_SHOT lets its PendingIntent fire only once.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationId = 1;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Localizes the raw line number for the SIM's country; on any exception the raw value comes
     * back unchanged, which can be null or empty, hence the empty check in onCreate.
     */
    private String getPhoneNumber(String phNum) {
        String formatPhNum;
        try{
            formatPhNum = PhoneFmt.localize(phNum, PhoneFmt.simCountry(AppController.getInstance()));

        } catch (Exception e) {
            formatPhNum = phNum;
        }

        return formatPhNum;

    }

    /**
     * An empty MMSC is taken as a sign that APNs were never set up, so default APNs are
     * initialized asynchronously and the settings are reloaded when that finishes.
     */
    private void initSettings() {
        settings = Settings.get(context);

        // if the APNs haven't been initialized, then do that
        if (TextUtils.isEmpty(settings.getMmsc())) {
            initApns();
        }
    }

    private void initApns() {
        ApnUtils.initDefaultApns(context, new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                // Because settings is volatile, the send thread sees this replacement once it is
                // written.
                settings = Settings.get(context, true);
            }
        });
    }

    /**
     * Queues one send: copies MMSC, proxy and port into the library settings with system sending
     * off, builds a Message from contents, receiver and title, and tags the Transaction with the
     * send-log id and message type. On the single thread, sends run one at a time in the order
     * they were queued.
     */
    public void reqMessage(final SMSModel smsModel) {
        sendQueue.execute(new Runnable() {
            @Override
            public void run() {
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                sendSettings.setMmsc(settings.getMmsc());
                sendSettings.setProxy(settings.getMmsProxy());
                sendSettings.setPort(settings.getMmsPort());
                sendSettings.setUseSystemSending(false);

                Transaction sendTransaction = new Transaction(context, sendSettings);
                com.klinker.android.send_message.Message mMessage = new com.klinker.android.send_message.Message(smsModel.contents, smsModel.receiver, smsModel.title);

                // When no image loads, the message goes out with text only.
                Bitmap bp = AppController.loadMmsImage(context, smsModel.imageURL);
                if( bp  !=  null )
                    mMessage.setImage(bp);

                sendTransaction.mSendLogID = smsModel.sendLogId;
                sendTransaction.mMessageType = smsModel.messageType;

                ConnectivityManager.NetworkCallback networkCallback = AppController.bindCellularForSend(context);
                try {
                    sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                } finally {
                    AppController.unbindCellularForSend(context, networkCallback);
                }
            }
        });
    }


    /**
     * Writes the response body to filePath and decodes that file; any IOException returns null
     * instead.
     */
    public Bitmap getBitmapFromURL(String strURL, String filePath) {
        // Downloaded Img's FilePath

        HttpURLConnection conn = null ;


        try {
            URL myFileUrl = new URL(strURL) ;
            conn = (HttpURLConnection) myFileUrl.openConnection() ;

            conn.setDoInput(true) ;
            conn.connect() ;

            int len = conn.getContentLength() ;

            // -1 when the server sends no length (chunked), so a fixed buffer is used then.
            byte[] buffer = new byte[len > 0 ? len : 8192] ;
            File file = new File(filePath) ;
            try (InputStream input = conn.getInputStream() ;
                 FileOutputStream out = new FileOutputStream(file)) {
                while(true) {
                    // read returns -1 at end of stream; a return of 0 also ends the loop here.
                    int size = input.read(buffer) ;

                    if( size  <=  0 )
                        break ;

                    out.write(buffer, 0, size);
                }
            }

            // decodeFile returns null when the saved bytes are not a decodable image.
            return BitmapFactory.decodeFile(filePath) ;


        } catch (IOException e) {
            e.printStackTrace() ;

        } finally {
            if( conn  !=  null )
                conn.disconnect() ;
        }


        return null ;
    }


    /**
     * Posts log_id, uid and the SDK level to the send-result endpoint through the app's Volley
     * queue.
     */
    private void sendLog(final String sendLogId) {
        // HTTP 요청확인
        String tag_string_req = "req_msg_log";

        final String sdk = Integer.toString(Build.VERSION.SDK_INT);

        // holds the request so the error listener can resend it once
        class RetryFlag {
            boolean firstTime;
            StringRequest request;

            RetryFlag() {
                firstTime = true;
                request = null;
            }
        }
        final RetryFlag retryFlag = new RetryFlag();

        // The request is stored in retryFlag in the same statement, so the error listener, built
        // before strReq exists, can still resend that same object.
        StringRequest strReq = retryFlag.request = new StringRequest(Request.Method.POST,
                AppConfig.URL_REQ_SEND_RESULT_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("MSG", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("MSG", error.toString());

                if (error instanceof NoConnectionError) {
                    // firstTime allows one resend: a second NoConnectionError finds it false and
                    // stops, and other error types are only logged.
                    if (retryFlag.firstTime) {
                        retryFlag.firstTime = false;
                        AppController.getInstance().addToRequestQueue(retryFlag.request, "req_msg_log");
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("log_id", sendLogId);
                // getParams runs when Volley builds the body, so mb_id is read at that point, not
                // when sendLog was called.
                params.put("uid", mb_id);
                params.put("sdk", sdk);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Same one-resend POST as sendLog, but it sends mass_idx to the mass-message endpoint.
     */
    private void sendMassMessageLog(final String massIdx) {
        // HTTP 요청확인
        String tag_string_req = "req_mass_log";

        final String sdk = Integer.toString(Build.VERSION.SDK_INT);
        // uid is captured at call time, so the resend posts the same value even if mb_id changes
        // later.
        final String uid = mb_id;
        if(uid != null)
            Log.d("MSG", uid);
        // holds the request so the error listener can resend it once
        class RetryFlag {
            boolean firstTime;
            StringRequest request;

            RetryFlag() {
                firstTime = true;
                request = null;
            }
        }
        final RetryFlag retryFlag = new RetryFlag();

        StringRequest strReq = retryFlag.request = new StringRequest(Request.Method.POST,
                AppConfig.URL_REQ_MASS_MESSAGE_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("MSG", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("MSG", error.toString());

                if (error instanceof NoConnectionError) {
                    // Like sendLog, only a NoConnectionError on the first attempt leads to a
                    // resend.
                    if (retryFlag.firstTime) {
                        retryFlag.firstTime = false;
                        AppController.getInstance().addToRequestQueue(retryFlag.request, "req_mass_log");
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mass_idx", massIdx);
                params.put("uid", uid);
                params.put("sdk", sdk);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

}
