/*
 * Tests the alarm list, its editor, scheduling and firing against a test clock. The setUp method
 * sets the clock to 8:00 on the day after the real current time, and at builds every expected time
 * relative to that day. edit drives one row through AlarmActivity and hands the list a result so
 * it refreshes; rows and scheduled read what the list shows and what the shadow alarm manager
 * holds. fire and stop run an alarm and its notification's stop action, so a test must schedule
 * exactly one alarm before calling fire.
 */
package com.obletec.launcher.clock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.launcher.Preferences;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;
import com.obletec.launcher.medicine.MedicineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static com.obletec.launcher.Host.find;
import static com.obletec.launcher.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clock package is instrumented so that its System.currentTimeMillis follows the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obletec.launcher.clock")
public class ClockTest {
    /**
     * Field initialisers run for each test, since JUnit creates a new instance per test method.
     */
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Midnight of the day the test clock is set to.
     */
    long today;

    @Before
    public void atEightTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ShadowSystem.currentTimeMillis());
        // Example: if now is 15:30 on the 4th, today becomes 00:00 on the 5th and the clock is set
        // to 08:00 on the 5th.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        today = calendar.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(at(0, 8, 0));
    }

    /**
     * Seconds and milliseconds stay zero from today; Calendar carries the day offset over month
     * ends, so at(1, 7, 0) is 07:00 the next day.
     */
    long at(int day, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return calendar.getTimeInMillis();
    }

    /** Taps a row of the list, then the given buttons of the AlarmActivity it opens. */
    static void edit(ClockActivity clock, String row, String... taps) {
        tap(clock, row);
        // The row opens the editor for a result; that same intent builds the editor here.
        Intent intent = shadowOf(clock).getNextStartedActivityForResult().intent;
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        for (String label : taps) tap(alarm, label);
        assertTrue(alarm.isFinishing());
        // The list always gets RESULT_CANCELED with no data, so what it shows next comes from what
        // the editor stored.
        shadowOf(clock).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    static List<String> rows(ClockActivity clock) {
        List<String> rows = new ArrayList<>();
        for (LinearLayout item : clock.buttons.listItems) {
            // Hidden rows are skipped; the time text is the row's second child.
            if (item.getVisibility() == View.VISIBLE) rows.add(((TextView) item.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    String time(int hours, int minutes) {
        return Utils.getShortTime(app, hours, minutes);
    }

    List<Long> scheduled() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) times.add(alarm.triggerAtTime);
        return times;
    }

    @Test
    public void listShowsNewRowThenAlarmsByTime() {
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        edit(clock, "New alarm", "+", "Save");
        // The editor starts at 8:00: "+" makes 9:00 and the minus sign, U+2212, makes 7:00.
        edit(clock, "New alarm", "\u2212", "Save");
        // Rows are sorted by time after the fixed "New alarm" row.
        assertEquals(Arrays.asList("New alarm", time(7, 0), time(9, 0)), rows(clock));
        // At 8:00 the 9:00 alarm is still due today, while 7:00 has passed and goes to tomorrow;
        // sets ignore scheduling order.
        assertEquals(new HashSet<>(Arrays.asList(at(0, 9, 0), at(1, 7, 0))), new HashSet<>(scheduled()));
    }

    @Test
    public void editAndDeleteAnAlarm() {
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        edit(clock, "New alarm", "Save");
        // Two "+" taps move 8:00 to 10:00, and the edit replaces the stored alarm instead of
        // adding one.
        edit(clock, time(8, 0), "+", "+", "Save");
        assertEquals(new HashSet<>(Arrays.asList("0 0 10 0")), new Preferences(app).getStringSet("alarms", null));
        assertEquals(Arrays.asList(at(0, 10, 0)), scheduled());
        edit(clock, time(10, 0), "Delete");
        assertEquals(Arrays.asList("New alarm"), rows(clock));
        assertTrue(new Preferences(app).getStringSet("alarms", null).isEmpty());
        // Deleting removes the stored entry and cancels its scheduled alarm.
        assertTrue(scheduled().isEmpty());
    }

    /** Fires the one scheduled alarm, set for 9:00, at its time; returns the fire screen that its notification opens. */
    FireAlarmActivity fire(int id, String message) throws Exception {
        // Takes the first alarm, so this expects exactly one scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The clock is moved to the trigger time before firing so the receiver sees the alarm as
        // due.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing schedules the same time one day later.
        assertEquals(Arrays.asList(at(1, 9, 0)), scheduled());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The fire screen is built from the intent saved in the notification's full-screen
        // PendingIntent.
        FireAlarmActivity fire = Robolectric.buildActivity(FireAlarmActivity.class, shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        assertNotNull(find(fire.getWindow().getDecorView(), message));
        return fire;
    }

    /** Taps the stop button of notification id, and runs the service that it starts. */
    void stop(NotificationManager manager, int id) throws Exception {
        // The first action is the stop button; sending it starts AlarmService, which is then built
        // from that intent and given one start command.
        shadowOf(manager).getNotification(id).actions[0].actionIntent.send();
        Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firingNotifiesShowsAndReschedulesUntilStopped() throws Exception {
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        edit(clock, "New alarm", "+", "Save");
        FireAlarmActivity fire = fire(12, app.getString(R.string.clock_fire_alarm, time(9, 0)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A medicine reminder fires meanwhile: its stop button stops it alone.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("id", 1).putExtra("medicine", true).putExtra("name", "Vitamin D"));
        stop(manager, 13);
        assertNull(shadowOf(manager).getNotification(13));
        assertNotNull(shadowOf(manager).getNotification(12));
        stop(manager, 12);
        assertNull(shadowOf(manager).getNotification(12));
        // Stopping the clock alarm also finishes its fire screen.
        assertTrue(fire.isFinishing());
    }

    @Test
    public void medicineReminderKeepsItsNameAndShowsItWhenFiring() throws Exception {
        MedicineActivity medicine = Robolectric.buildActivity(MedicineActivity.class).setup().get();
        // MedicineActivity starts the clock with an intent, and building ClockActivity from it
        // opens the list in the mode that intent selects.
        Intent intent = shadowOf(medicine).getNextStartedActivity();
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class, intent).setup().get();
        tap(clock, "New medicine reminder");
        Intent next = shadowOf(clock).getNextStartedActivityForResult().intent;
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, next).setup().get();
        alarm.nameEditText.setText("Vitamin D");
        tap(alarm, "+");
        tap(alarm, "Save");
        // Same canceled result as in edit, so the list reloads from storage.
        shadowOf(clock).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals(new HashSet<>(Arrays.asList("0 1 9 0 Vitamin<UNCOMPLICATED_SPACE>D")), new Preferences(app).getStringSet("alarms", null));
        // A reminder row shows its time followed by its name.
        assertEquals(Arrays.asList("New medicine reminder", time(9, 0) + " Vitamin D"), rows(clock));
        // The reminder fires at 9:00 under notification 13, with its name in the text.
        fire(13, app.getString(R.string.clock_fire_medicine, "Vitamin D", time(9, 0)));
    }
}
