/*
 * Fires a scheduled alarm or medicine reminder when its broadcast arrives. It reads the id, mode,
 * time and name from the intent extras and hands them to AlarmActivity.setAlarm. It then posts a
 * high-priority, insistent notification whose full-screen intent opens FireAlarmActivity with the
 * same time, mode and name. The notification's stop action starts AlarmService, which cancels the
 * notification by the per-mode id used here. On API 26 and up a channel must exist before notify,
 * so createNotificationChannel runs first.
 */
package com.obletec.launcher.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to 0 and false, so a bare intent fires a standard alarm at
        // 00:00 with id 0.
        int hh = intent.getIntExtra("hours", 0);
        int mm = intent.getIntExtra("minutes", 0);
        String medicineName = intent.getStringExtra("name");
        int id = intent.getIntExtra("id", 0);
        boolean medicineMode = intent.getBooleanExtra("medicine", false);
        AlarmActivity.setAlarm(context, id, medicineMode, hh, mm, medicineName);

        //start alarm activity to fire
        Intent fireIntent = new Intent(context, FireAlarmActivity.class);
        // NEW_TASK is required because a receiver context has no activity task to start into.
        // CLEAR_TOP clears anything above an existing FireAlarmActivity in its task.
        fireIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fireIntent.putExtra("hours", hh);
        fireIntent.putExtra("minutes", mm);
        fireIntent.putExtra("medicine", medicineMode);
        if (medicineMode) { //medicine alarm
            fireIntent.putExtra("name", medicineName);
        }
        // Both modes share request code 0, so FLAG_CANCEL_CURRENT drops any earlier full-screen
        // intent and the new one carries this firing's extras.
        PendingIntent startMainIntent = PendingIntent.getActivity(context, 0, fireIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        String message;
        if (medicineMode) {
            message = context.getString(R.string.clock_fire_medicine, medicineName, Utils.getShortTime(context, hh, mm));
        } else {
            message = context.getString(R.string.clock_fire_alarm, Utils.getShortTime(context, hh, mm));
        }

        // On API 26 and up the channel's sound and importance take the place of the builder's
        // setSound and setPriority, which then only matter on older versions.
        createNotificationChannel(context, notificationManager, alarmSound);

        //finish activity/notification by pressing stop button; one request code per mode, so each
        //notification's button keeps its own mode
        Intent finishIntent = new Intent(context, AlarmService.class);
        finishIntent.setAction(AlarmService.ALARM_FINISH_SERVICE_ACTION);
        finishIntent.putExtra("medicine", medicineMode);
        // With flags 0, an existing PendingIntent for the same request code is returned unchanged.
        // That works because its one extra is fixed by the code: 20 for alarms and 21 for
        // medicine.
        PendingIntent pendingFinishIntent = PendingIntent.getService(context, medicineMode ? 21 : 20, finishIntent, 0);

        Notification notification = new NotificationCompat.Builder(context, "alarm_channel")
                .setSmallIcon(R.drawable.ic_baseline_alarm_24)
                .setContentTitle(medicineMode ? context.getString(R.string.clock_fire_title_medicine) : context.getString(R.string.clock_fire_title_alarm))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(startMainIntent, true)
                .setSound(alarmSound, AudioManager.STREAM_ALARM)
                .addAction(R.drawable.ic_baseline_alarm_on_24, medicineMode ? context.getString(R.string.clock_fire_button_medicine) : context.getString(R.string.clock_fire_button_alarm), pendingFinishIntent)
                .build();
        // INSISTENT makes the sound repeat until the notification is cancelled or the notification
        // window is opened, which is why both the stop button and FireAlarmActivity.onPause cancel
        // it.
        notification.flags |= Notification.FLAG_INSISTENT;
        // One id per mode. A new firing replaces the last one of
        // the same mode, and cancelNotification must use the same ids.
        notificationManager.notify(medicineMode ? MainActivity.MEDICINE_NOTIFICATION_ID : MainActivity.ALARM_NOTIFICATION_ID, notification);
    }

    /**
     * Creating a channel whose id already exists does not change its sound, so the sound set on
     * the first call stays for later firings.
     */
    private void createNotificationChannel(Context context, NotificationManager notificationManager, Uri sound) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.clock_notifications_channel_name);
                String description = context.getString(R.string.clock_notifications_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("alarm_channel", name, importance);
                channel.setDescription(description);
                AudioAttributes.Builder attributes = new AudioAttributes.Builder();
                attributes.setUsage(AudioAttributes.USAGE_ALARM);
                channel.setSound(sound, attributes.build());
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
    }
}
