/*
 * Restarts the background SMS service after an alarm. It briefly goes foreground under its own
 * notification, starts SMSservice as a foreground service where the platform requires it, then
 * removes its notification and stops.
 */
package net.caldator.phonesender.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Started in the foreground by AlarmRecever: it starts SMSservice again and stops itself.
 */
public class RestartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOTIFICATION_ID + 1 (4702) keeps this short-lived notification apart from the one
        // SMSservice posts, so removing it below cannot take SMSservice's notification with it.
        startForeground(SMSservice.NOTIFICATION_ID + 1, SMSservice.notification(this));
        Intent sms = new Intent(this, SMSservice.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(sms);
        else startService(sms);
        stopForeground(true);
        stopSelf();
        // Not sticky, so the system does not recreate this one-shot service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
