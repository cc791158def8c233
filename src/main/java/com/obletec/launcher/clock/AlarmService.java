package com.obletec.launcher.clock;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Started by the notification's stop button. It cancels that mode's notification, closes any
 * open fire screen and stops itself.
 */
public class AlarmService extends Service {
    public static String ALARM_FINISH_SERVICE_ACTION = "com.obletec.launcher.ALARM_FINISH_SERVICE_ACTION";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //when the alarm finish button is pushed, this finish activity + stop notification is triggered
        boolean medicineMode = false;
        // The intent can be null on a restart, and the mode then defaults to plain alarm.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                medicineMode = extras.getBoolean("medicine", false);
            }
        }
        FireAlarmActivity.cancelNotification(this, medicineMode);
        //finish activity, even if it lives in a different task
        sendBroadcast(new Intent(FireAlarmActivity.ALARM_FINISH_ACTIVITY_ACTION));
        stopSelf(startId);
        return super.onStartCommand(intent,flags,startId);
    }
}
