/*
 * Restarts background work when the alarm broadcast arrives, choosing how to start a service by
 * Android version.
 */
package net.caldator.phonesender.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 알람을 받으면 서비스를 다시 시작하는 리시버입니다.
 */

public class AlarmRecever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Android 8.0 이상에서는 백그라운드에서 일반 서비스를 시작할 수 없습니다.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.d("AlarmRecever", "onReceive() - startForegroundService()");
            // From Android 8.0 a background start must use startForegroundService, and the started
            // service has to call startForeground soon after; this branch starts RestartService.
            context.startForegroundService(new Intent(context, RestartService.class));
        }else{
            Log.d("AlarmRecever", "onReceive() - startService()");
            // Below 8.0 a plain startService is allowed, and this branch starts SMSservice
            // directly rather than RestartService.
            context.startService(new Intent(context, SMSservice.class));
        }
    }
}
