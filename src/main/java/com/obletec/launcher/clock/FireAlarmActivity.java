/*
 * Shows the full-screen alarm or medicine message over the lock screen, opened from the
 * notification AlarmReceiver posts. Mode, time and name come from the launch intent extras in
 * setLayout(rl), which also sets medicineMode for later cancelling. While the screen is resumed, a
 * receiver for ALARM_FINISH_ACTIVITY_ACTION lets AlarmService close it. The on-screen button, that
 * broadcast and any pause all end in cancelNotification for the current mode.
 */
package com.obletec.launcher.clock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;

public class FireAlarmActivity extends AppCompatActivity {
    public static String ALARM_FINISH_ACTIVITY_ACTION = "ALARM_FINISH_ACTIVITY_ACTION";
    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Set from the launch extras in setLayout(rl), and false when there are none. It decides which
     * notification id is cancelled.
     */
    boolean medicineMode = false;
    BroadcastReceiver dismissBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        setLayout();
        // These window flags let the screen wake the device and show over the keyguard. API 27
        // added setShowWhenLocked and setTurnScreenOn, which are also called where available.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);
        // A fresh receiver is made on each resume and dropped in onPause, so the finish broadcast
        // from AlarmService only closes the screen while it is in front.
        dismissBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(dismissBroadcastReceiver, new IntentFilter(ALARM_FINISH_ACTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including one caused by finish, cancels the mode's notification below, so its
        // repeating sound stops with the screen.
        pocketProtection.onPause();

        //cancel alarm notification
        cancelNotification(this, medicineMode);

        // The null check and reset keep a second onPause from unregistering the same receiver
        // twice, which would throw IllegalArgumentException.
        if (dismissBroadcastReceiver != null) {
            unregisterReceiver(dismissBroadcastReceiver);
            dismissBroadcastReceiver = null;
        }
    }

    private void setLayout() {
        RelativeLayout rl = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, rl, buttons);
        rl.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(rl);
        setLayout(rl);
        setContentView(rl);
    }

    private void setLayout(RelativeLayout rl) {
        String message = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            medicineMode = extras.getBoolean("medicine", false);
            int hh = extras.getInt("hours", 0);
            int mm = extras.getInt("minutes", 0);
            if (medicineMode) { //medicine alarm
                message = getString(R.string.clock_fire_medicine, extras.getString("name", null), Utils.getShortTime(this, hh, mm));
            } else {
                message = getString(R.string.clock_fire_alarm, Utils.getShortTime(this, hh, mm));
            }
        }

        buttons.addTitle(this, rl, medicineMode ? getString(R.string.clock_fire_title_medicine) : getString(R.string.clock_fire_title_alarm));
        // The text fills the space between the title bar and the bottom button: the width minus
        // both margins, and the height minus the title and bottom heights.
        buttons.addText(this, rl, buttons.margin, buttons.titleHeight, buttons.width - 2*buttons.margin, buttons.height - buttons.titleHeight - buttons.bottomHeight, Gravity.CENTER, buttons.textViewTextSizeLarge, message);
        buttons.addImageHorizontalButton(this, rl, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.width - 2*buttons.margin, buttons.bottomHeight, false, R.drawable.ic_baseline_alarm_on_24, medicineMode ? getString(R.string.clock_fire_button_medicine) : getString(R.string.clock_fire_button_alarm),
                new OnClickListener() {
                    @Override
                    public void onClick(Context clickedContext) {
                        //cancel notification
                        cancelNotification(clickedContext, medicineMode);
                        // finish leads to onPause, which cancels again. Cancelling a notification
                        // that is already gone does nothing.
                        finish();
                    }
                });
    }

    /**
     * The ids must match the ones AlarmReceiver notifies with.
     */
    public static void cancelNotification(Context context, boolean medicineMode) {
        // Each mode has its own id, so cancelling one mode leaves the other mode's notification
        // showing.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(medicineMode ? MainActivity.MEDICINE_NOTIFICATION_ID : MainActivity.ALARM_NOTIFICATION_ID);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

}
