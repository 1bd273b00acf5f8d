package net.caldator.phonesender.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.firebase.FirebaseApp;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caldator.phonesender.R;
import net.caldator.phonesender.helper.PermissionState;

/**
 * Application: holds the Volley request queue, initialises Firebase and routes the runtime
 * permission requests through TedPermission.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FirebaseApp.initializeApp(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on HurlStack directly: Volley.newRequestQueue also names the Apache HTTP client,
            // which Android no longer ships.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Everything the sender works with: sending SMS, reading its own number, and the call log,
     * without which Android hides a caller's number from CallReceiver.
     */
    public void checkLoginPermission(Context context) {
        request(context, sendAndPhone(Manifest.permission.READ_CALL_LOG));
    }

    public void requestSendAndPhone(Context context) {
        request(context, sendAndPhone());
    }

    private static String[] sendAndPhone(String... more) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.addAll(Arrays.asList(PermissionState.phonePermissions()));
        permissions.addAll(Arrays.asList(more));
        return permissions.toArray(new String[0]);
    }

    public void requestReadSmsIfNeeded(Context context) {
        if (PermissionState.granted(context, Manifest.permission.READ_SMS)) return;
        request(context, Manifest.permission.READ_SMS);
    }

    private void request(Context context, String... permissions) {
        // Only the permissions missing now are put to the user; each is recorded once answered.
        final List<String> asked = PermissionState.missing(context, permissions);
        final Context app = context.getApplicationContext();
        TedPermission.with(context)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        for (String p : asked) PermissionState.markAsked(app, p);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        for (String p : asked) PermissionState.markAsked(app, p);
                    }
                })
                .setDeniedMessage(context.getString(R.string.permission_denied))
                .setPermissions(permissions)
                .check();
    }

    /** Downloads the image of an MMS; null when there is none or it can't be read. */
    public static Bitmap loadMmsImage(Context context, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return null;
        try (InputStream in = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "MMS image not loaded: " + e);
            return null;
        }
    }

    /** Asks for the cellular network and binds the process to it while an MMS goes out. */
    public static ConnectivityManager.NetworkCallback bindCellularForSend(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cm.bindProcessToNetwork(network);
            }
        };
        try {
            cm.requestNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), callback);
            return callback;
        } catch (Exception e) {
            Log.w(TAG, "cellular network not requested: " + e);
            return null;
        }
    }

    public static void unbindCellularForSend(Context context, ConnectivityManager.NetworkCallback callback) {
        if (callback == null) return;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.bindProcessToNetwork(null);
        try {
            cm.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {
        }
    }
}
