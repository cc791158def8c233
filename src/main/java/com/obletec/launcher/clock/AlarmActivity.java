/*
 * Builds an editor for one entry of the "alarms" string set, whose entries have the form "id type
 * hours minutes [name]". onCreate reads the extras and the stored set to choose the id and the
 * starting time, then setLayout builds the title, an optional name field, the time label, the hour
 * and minute rows and the back and save buttons. The plus and minus buttons call changeTime, which
 * updates the fields and the label. saveAlarm rewrites the set entry and schedules it through the
 * static setAlarm. deleteAlarm removes the entry and cancels the PendingIntent that getAlarmIntent
 * rebuilds with the same request code.
 */
package com.obletec.launcher.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;
import com.obletec.launcher.medicine.MedicineActivity;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates or edits one alarm or medicine reminder, chosen by the "medicine" extra. The "id" extra
 * names the stored entry to edit; without it, or when no entry has that id, a new one is made.
 */
public class AlarmActivity extends AppCompatActivity {
    Buttons buttons;
    PocketProtection pocketProtection;

    /**
     * Read from the "medicine" extra. It selects the title strings, adds the name field and sets
     * the type token to "1" or "0".
     */
    boolean medicineMode = false;
    // The stored "id type hours minutes [name]" string being edited, null for a new entry.
    String editedAlarm = null;
    /**
     * A new entry gets one more than the highest stored id; an edited entry keeps its own id. The
     * id also offsets the PendingIntent request code.
     */
    int id;
    /**
     * 0 to 23; changeTime wraps it around.
     */
    int hours;
    /**
     * 0 to 59; changeTime steps it by 5, modulo 60.
     */
    int minutes;
    /**
     * Decoded from the fifth token when editing; empty for a new entry.
     */
    String name = "";

    TextView timeView;
    EditText nameEditText;
    LinearLayout backButton;
    LinearLayout saveButton;

    /**
     * The window height at the last layout; onHeightChange compares against it so that it only
     * moves views on a real change.
     */
    int previousHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        String editId = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            medicineMode = extras.getBoolean("medicine", false);
            editId = extras.getString("id", null);
        }

        // A new entry starts at the current time, rounded down to the minutes step.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        hours = now.get(Calendar.HOUR_OF_DAY);
        // Integer division rounds down to a multiple of 5; for example, 14:37 gives minutes 35.
        minutes = now.get(Calendar.MINUTE) / 5 * 5;

        // A new id is one more than the highest stored id, so no stored entry has it.
        id = 0;
        // Null when nothing has been saved yet; the loop is then skipped and id stays 0.
        Set<String> alarms = buttons.preferences.getStringSet("alarms", null);
        if (alarms != null) {
            for (String s : alarms) {
                String[] alarm = s.split(" ");
                // A running maximum over all entries, including the edited one; for example,
                // stored ids 0 and 3 give id 4.
                id = Math.max(id, Integer.parseInt(alarm[0]) + 1);
                if (alarm[0].equals(editId)) {
                    editedAlarm = s;
                    // Token 1, the type, is not read here; the mode comes from the "medicine"
                    // extra instead.
                    hours = Integer.parseInt(alarm[2]);
                    minutes = Integer.parseInt(alarm[3]);
                    if (alarm.length > 4) {
                        name = MedicineActivity.decode(alarm[4]);
                    }
                }
            }
        }
        // Editing keeps the entry's own id, so saving reuses its request code and its scheduled
        // alarm is replaced rather than joined by a second one.
        if (editedAlarm != null) {
            // editId equals a token that parsed as an int in the loop, so this parse succeeds.
            id = Integer.parseInt(editId);
        }

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        String title;
        if (medicineMode) {
            title = getString(editedAlarm == null ? R.string.clock_new_medicine : R.string.alarm_edit_medicine);
        } else {
            title = getString(editedAlarm == null ? R.string.clock_new_alarm : R.string.alarm_edit_alarm);
        }
        // When editing, delete sits at the right of the title.
        if (editedAlarm != null) {
            // The title is narrowed by the delete button's width plus innerMargin, so the two do
            // not overlap.
            buttons.addTitle(this, root, buttons.width - 2 * buttons.margin - buttons.bottomButtonsWidth - buttons.innerMargin, title);
            // The delete button is only created when editing, so deleteAlarm always runs with
            // editedAlarm set.
            buttons.addImageHorizontalButton(this, root, buttons.width - buttons.margin - buttons.bottomButtonsWidth, buttons.innerMargin, buttons.bottomButtonsWidth, buttons.titleHeight - 2 * buttons.innerMargin, false, R.drawable.ic_baseline_delete_24, getString(R.string.alarm_delete), new OnClickListener() {
                @Override
                public void onClick(Context context) {
                    deleteAlarm();
                }
            });
        } else {
            buttons.addTitle(this, root, buttons.width - 2 * buttons.margin, title);
        }

        // A running y position: each element advances it by its own height plus innerMargin.
        int top = buttons.titleHeight + buttons.innerMargin;
        if (medicineMode) {
            // Created only in medicine mode; otherwise nameEditText stays null, which close and
            // saveAlarm allow for.
            nameEditText = buttons.addEditText(this, root, buttons.margin, top, buttons.width - 2 * buttons.margin, buttons.inputsHeight, false, name);
            nameEditText.setHint(R.string.alarm_medicine_name);
            top += buttons.inputsHeight + buttons.innerMargin;
        }

        // Kept in timeView so that changeTime can rewrite it.
        timeView = buttons.addText(this, root, buttons.margin, top, buttons.width - 2 * buttons.margin, buttons.bottomHeight, Gravity.CENTER, buttons.textViewTextSizeLarge, Utils.getShortTime(this, hours, minutes));
        top += buttons.bottomHeight + buttons.innerMargin;
        addTimeRow(root, top, getString(R.string.alarm_hours), true);
        top += buttons.bottomHeight + buttons.innerMargin;
        addTimeRow(root, top, getString(R.string.alarm_minutes), false);

        backButton = buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                close();
            }
        });

        // Placed on the same row as back but at the right edge, drawn with the green theme
        // resource.
        saveButton = buttons.addImageHorizontalButton(this, root, buttons.width - buttons.margin - buttons.bottomButtonsWidth, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_save_24, getString(R.string.save), buttons.getThemeResource("button_green"), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                saveAlarm();
            }
        });
        saveButton.setActivated(true);

        setContentView(root);

        // As on the other screens with a text field, the bottom buttons follow the keyboard.
        previousHeight = buttons.getHeight(this);
        // The listener runs on every layout pass of the window; onHeightChange ignores passes
        // where the height is unchanged.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onHeightChange();
            }
        });
    }

    /**
     * A row of a minus button, the label and a plus button. Hours step by 1 and minutes by 5, both
     * wrapping around.
     */
    private void addTimeRow(RelativeLayout root, int top, String label, final boolean hoursRow) {
        // Three equal columns with two innerMargin gaps between them; for example, width 1000,
        // margin 20 and innerMargin 10 give (1000 - 40 - 20) / 3 = 313.
        int columnWidth = (buttons.width - 2 * buttons.margin - 2 * buttons.innerMargin) / 3;
        buttons.addTextButton(this, root, buttons.margin, top, columnWidth, buttons.bottomHeight, buttons.getThemeResource("button"), "\u2212", new OnClickListener() {
            @Override
            public void onClick(Context context) {
                changeTime(hoursRow, -1);
            }
        });
        buttons.addText(this, root, buttons.margin + columnWidth + buttons.innerMargin, top, columnWidth, buttons.bottomHeight, Gravity.CENTER, label);
        buttons.addTextButton(this, root, buttons.margin + 2 * (columnWidth + buttons.innerMargin), top, columnWidth, buttons.bottomHeight, buttons.getThemeResource("button"), "+", new OnClickListener() {
            @Override
            public void onClick(Context context) {
                changeTime(hoursRow, 1);
            }
        });
    }

    private void changeTime(boolean hoursRow, int direction) {
        if (hoursRow) {
            // Adding 24 before the modulo keeps the result non-negative, since Java's % can return
            // a negative value: 0 + 24 - 1 = 23.
            hours = (hours + 24 + direction) % 24;
        } else {
            // Works the same way for minutes: 0 + 60 - 5 = 55, and 55 + 60 + 5 = 120, which gives
            // 0.
            minutes = (minutes + 60 + 5 * direction) % 60;
        }
        timeView.setText(Utils.getShortTime(this, hours, minutes));
    }

    private void onHeightChange() {
        int newHeight = buttons.getHeight(this);
        if (newHeight != previousHeight) {
            // Moves the bottom buttons so that they sit at the new bottom edge, above the keyboard
            // when it is open.
            buttons.setElementTop(backButton, newHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            buttons.setElementTop(saveButton, newHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            pocketProtection.repositionCoverView();
            previousHeight = newHeight;
        }
    }

    private void saveAlarm() {
        // For example, id 4 in medicine mode at 8:30 gives "4 1 8 30".
        String alarm = id + " " + (medicineMode ? "1" : "0") + " " + hours + " " + minutes;
        String medicineName = null;
        if (medicineMode) {
            medicineName = nameEditText.getText().toString();
            // Without a name the entry has four tokens, which ClockActivity shows as the time alone.
            if (medicineName.length() > 0) {
                // onCreate reverses this with MedicineActivity.decode after splitting the entry on
                // spaces.
                alarm = alarm + " " + MedicineActivity.encode(medicineName);
            }
        }
        // The set is changed and then written back with putStringSet.
        Set<String> alarms = buttons.preferences.getStringSet("alarms", new HashSet<String>());
        if (editedAlarm != null) {
            // The exact old string is removed first, so an edited entry is not left in the set
            // twice once its time or name changes.
            alarms.remove(editedAlarm);
        }
        alarms.add(alarm);
        buttons.preferences.putStringSet("alarms", alarms);
        // Uses the same id as the stored entry, so the PendingIntent matches any earlier one and
        // AlarmManager replaces the earlier alarm.
        setAlarm(this, id, medicineMode, hours, minutes, medicineName);
        close();
    }

    private void deleteAlarm() {
        Set<String> alarms = buttons.preferences.getStringSet("alarms", new HashSet<String>());
        alarms.remove(editedAlarm);
        buttons.preferences.putStringSet("alarms", alarms);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Built with the values loaded in onCreate; matching uses only the request code, not the
        // extras.
        alarmManager.cancel(getAlarmIntent(this, id, medicineMode, hours, minutes, name));
        close();
    }

    private void close() {
        // Null outside medicine mode, where there is no keyboard to close.
        if (nameEditText != null) {
            Utils.closeKeyboard(this, nameEditText);
        }
        finish();
    }

    /**
     * Schedules the next hours:minutes, later today or else tomorrow. AlarmReceiver calls this
     * again when the alarm fires, so the alarm comes back every day.
     */
    public static void setAlarm(Context context, int id, boolean medicine, int hours, int minutes, String name) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, at 14:40 an 08:00 alarm is first set to today's 08:00, which has passed, so
        // the step below moves it to tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A firing at exactly hours:minutes schedules tomorrow's.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        PendingIntent alarmIntent = getAlarmIntent(context, id, medicine, hours, minutes, name);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop onward it is scheduled as an alarm clock with no show intent; older
            // versions use setExact or set with RTC_WAKEUP.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * One PendingIntent per entry, told apart by the request code; the extras do not take part in
     * matching, so deleting cancels it with any values.
     */
    private static PendingIntent getAlarmIntent(Context context, int id, boolean medicine, int hours, int minutes, String name) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("hours", hours);
        intent.putExtra("minutes", minutes);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        intent.putExtra("medicine", medicine);
        // The request code is the base plus the id, so each entry id has its own code.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with the
        // new values.
        return PendingIntent.getBroadcast(context, MainActivity.ALARM_BASE_REQUEST_CODE + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
