/*
 * Checks pocket protection on the apps list: a near proximity reading lays a cover over the screen
 * that swallows taps, and a far one removes it. The sensor is registered before the activity is
 * built so the activity can find it during setup. The test counts the layout's children and clicks
 * the Back row to tell covered from uncovered.
 */
package com.obletec.launcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PocketProtectionTest {
    @Test
    public void coveredSensorLaysCoverAndIgnoresTaps() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 gives the readings below a known ceiling: 0 counts as covered, 5 as
        // uncovered.
        shadowOf(proximity).setMaximumRange(5);
        sensors.addSensor(proximity);
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        // The first child of the content frame is the activity's own layout root.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int children = root.getChildCount();
        // Back is the last child; its label sits in its second child.
        View back = root.getChildAt(children - 1);
        assertEquals(activity.getString(R.string.back), ((TextView) ((ViewGroup) back).getChildAt(1)).getText().toString());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        // The cover is appended as a new last child, at index children.
        assertEquals(children + 1, root.getChildCount());
        assertEquals(activity.getString(R.string.pocket_protection_text), ((TextView) root.getChildAt(children)).getText().toString());
        back.performClick();
        // The tap reached Back, but the covered screen must not finish.
        assertFalse(activity.isFinishing());

        // A reading at the full range uncovers the sensor, so the cover is removed and Back
        // finishes the activity again.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertEquals(children, root.getChildCount());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
