/*
 * Keeps a main-thread loop running while the phone stays paired. onCreate goes foreground and
 * posts tick once. Each tick checks CoreSession, sends a heartbeat with the battery level, pulls
 * and sends messages through DispatchManager, then reposts itself. The loop ends when a tick finds
 * the phone unpaired and calls stopSelf. onDestroy removes any pending tick. If the task is swiped
 * away while paired, onTaskRemoved sets an alarm that reaches AlarmRecever one second later.
 */
package net.caldator.phonesender.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import net.caldator.phonesender.R;
import net.caldator.phonesender.activity.MainActivity;
import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.DispatchManager;

/**
 * Foreground service that keeps the sender working in the background: while paired it sends a
 * heartbeat and pulls messages on an interval, and it stops itself once the phone is unpaired.
 */
public class SMSservice extends Service {

    static final String CHANNEL_ID = "sender_status";
    static final int NOTIFICATION_ID = 4701;
    /**
     * One minute between ticks, counted from when the previous tick's calls return, because the
     * repost comes after them.
     */
    static final long INTERVAL_MS = 60_000L;

    /**
     * The handler is on the main looper, so every tick runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            CoreSession session = new CoreSession(SMSservice.this);
            // Returning without a repost ends the loop. onDestroy then finds nothing left to
            // remove.
            if (!session.isPaired()) {
                stopSelf();
                return;
            }
            CoreApi.heartbeat(SMSservice.this, session.getSenderSecret(), MainActivity.batteryLevel(SMSservice.this), null);
            DispatchManager.pullAndSend(SMSservice.this);
            // The only post outside tick is in onCreate, which runs once per instance, so at most
            // one tick is pending at a time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Static, so RestartService can post the same ongoing notification before an SMSservice
     * instance exists.
     */
    static Notification notification(Context context) {
        // Notification channels exist only from API 26. This runs on every call, and it creates
        // the channel before any notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel_status), NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity. Newer platforms reject PendingIntents that declare no mutability flag,
        // hence FLAG_IMMUTABLE.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notif_fgs_title))
                .setContentText(context.getString(R.string.notif_fgs_text))
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground here meets the deadline that follows startForegroundService. Because
        // repeated starts reach only onStartCommand, the tick is posted just once.
        startForeground(NOTIFICATION_ID, notification(this));
        handler.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Home starts the service on every resume; the interval already running goes on.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only a paired phone gets the restart alarm.
        if (!new CoreSession(this).isPaired()) return;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent restart = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmRecever.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts time through deep sleep and wakes the device, so the
        // broadcast fires about 1000 ms after the removal.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restart);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
