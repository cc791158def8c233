/*
 * Covers the screen with a dark overlay and hides the system bars while the proximity sensor reads
 * near, such as when the phone is in a pocket. It also sets buttons.pocketProtectionActive so
 * Buttons can tell the overlay is up. The owning activity must call onResume and onPause to
 * register and unregister the listener. On devices without a proximity sensor nothing is
 * registered, so the overlay never appears. The root's context is cast to Activity to change
 * system UI flags, so it must be an Activity.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PocketProtection implements SensorEventListener {

    Buttons buttons;
    RelativeLayout root;
    String text;
    /**
     * Created on the first near reading and reused after that.
     */
    TextView coveredView = null;
    SensorManager sensorManager;
    Sensor proximity;

    public PocketProtection(Context context, RelativeLayout root, Buttons buttons) {
        this.root = root;
        this.buttons = buttons;
        text = context.getString(R.string.pocket_protection_text);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void onResume() {
        if (proximity != null) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A reading below the sensor's maximum range counts as near, and the maximum itself counts as
     * far.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] < event.sensor.getMaximumRange()) {
                if (coveredView == null) {
                    coveredView = new TextView(root.getContext());
                    coveredView.setText(text);
                    coveredView.setTextColor(Color.WHITE);
                    coveredView.setTextSize(buttons.textViewTextSize);
                    coveredView.setGravity(Gravity.CENTER);
                    coveredView.setBackgroundColor(Color.argb(192, 0, 0, 0));
                } else {
                    // Removed before it is added again so the overlay is never in root twice, and
                    // ends up as the last child, drawn on top.
                    root.removeView(coveredView);
                }
                buttons.pocketProtectionActive = true;
                root.addView(coveredView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                hideSystemUI();
            } else {
                buttons.pocketProtectionActive = false;
                root.removeView(coveredView);
                showSystemUI();
            }
        }
    }

    /**
     * If the overlay is up, re-adds it so it stays the topmost child after other views were added
     * to root.
     */
    public void repositionCoverView() {
        if(buttons.pocketProtectionActive) {
            root.removeView(coveredView);
            root.addView(coveredView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideSystemUI() {
        View decorView = ((Activity)root.getContext()).getWindow().getDecorView();
        // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on; older versions get the same flags
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public void showSystemUI() {
        ((Activity)root.getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
