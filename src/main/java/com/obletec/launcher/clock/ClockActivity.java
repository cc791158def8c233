/*
 * Lists the saved alarms of one mode, standard alarms or medicine reminders, chosen by the
 * "medicine" extra. It opens AlarmActivity to add or edit an entry. Entries come from the "alarms"
 * string set in the Buttons preferences. getAlarms filters them by mode, sorts them by time of day
 * and fills the parallel ids and options lists, with a "NEW" entry at index 0. Buttons drives the
 * paged list and calls back showListPage, listItemClick and getListLength, and any result from
 * AlarmActivity reloads the lists and redraws the current page.
 */
package com.obletec.launcher.clock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;
import com.obletec.launcher.medicine.MedicineActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public class ClockActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;
    PocketProtection pocketProtection;

    /**
     * options holds the shown text and ids holds the matching alarm id at the same index, so a
     * list position maps straight to an id.
     */
    ArrayList<String> options;
    ArrayList<String> ids;
    boolean medicineMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            medicineMode = extras.getBoolean("medicine", false);
        }

        // Buttons must exist before getAlarms, which reads its preferences. setLayout must also
        // run here so that pocketProtection is set before onResume uses it.
        buttons = new Buttons(this);
        options = new ArrayList<>();
        ids = new ArrayList<>();
        getAlarms();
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
        RelativeLayout rl = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, rl, buttons);
        rl.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(rl);
        // Each mode passes its own key string, so the alarm and medicine lists use separate page
        // keys.
        buttons.addListAndButtons(this, this, rl, medicineMode ? getString(R.string.clock_title_medicine) : getString(R.string.clock_title_alarm), medicineMode ? "medicine-current-page" : "clock-current-page", true,false,false);
    }

    public void showListPage(int pageNumber, ArrayList<LinearLayout> listItems) {
        LinearLayout item;
        ImageView icon;
        TextView textView;
        int currentItemIndex;

        // Create and display list items
        for (int i = 0; i < buttons.itemsPerPage; i++){

            // Pages start at multiples of itemsFullyVisible while itemsPerPage slots are filled.
            // With 4 fully visible and 5 slots, page 1 shows indices 4 to 8.
            currentItemIndex = (buttons.itemsFullyVisible*pageNumber) + i;
            item = listItems.get(i);

            // Remove buttons we don't need
            if(currentItemIndex>=options.size()){
                // INVISIBLE keeps the empty slot's space in the layout.
                item.setVisibility(View.INVISIBLE);
                continue;
            }

            // Show item
            if(item.getVisibility()!=View.VISIBLE){
                item.setVisibility(View.VISIBLE);
            }

            // Set item contents
            if(currentItemIndex < options.size()){
                // Set icon
                icon = (ImageView) item.getChildAt(0);
                // Index 0 is always the new-entry row added by getAlarms, so it gets the add icon.
                if (currentItemIndex == 0) {
                    icon.setImageResource(R.drawable.ic_baseline_add_24);
                } else {
                    icon.setImageResource(medicineMode ? R.drawable.ic_pill : R.drawable.ic_baseline_alarm_24);
                }

                // Set icon color
                if(!buttons.theme.equals("default")) {
                    icon.setColorFilter(buttons.iconsColor);
                }

                // Set text
                textView = (TextView) item.getChildAt(1);
                textView.setText(options.get(currentItemIndex));
            }
        }
    }

    @Override
    public void listItemClick(int position, LinearLayout item) {
        if (position == 0) {
            newAlarm();
        } else {
            Intent intent = new Intent(this, AlarmActivity.class);
            // ids.get(position) lines up with the shown text because ids and options are filled in
            // step. Position 0 never reaches here.
            intent.putExtra("id", ids.get(position));
            intent.putExtra("medicine", medicineMode);
            startActivityForResult(intent, MainActivity.ALARM_ACTIVITY_REQUEST_CODE);
        }
    }

    public int getListLength() {
        return options.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The same code is used for both new and edit; any result code reloads the list.
        if (requestCode == MainActivity.ALARM_ACTIVITY_REQUEST_CODE) { //refresh list
            refreshList();
        }
    }

    private void getAlarms() {
        ids.clear();
        options.clear();
        ids.add("NEW");
        options.add(medicineMode ? getString(R.string.clock_new_medicine) : getString(R.string.clock_new_alarm));
        // Each stored entry is space-separated: id, mode flag ("1" medicine, "0" alarm), hours,
        // minutes and, for medicine, an encoded name. A null set leaves only the new-entry row.
        Set<String> alarms = buttons.preferences.getStringSet("alarms", null);
        if (alarms != null) {
            String[] alarmsArray = alarms.toArray(new String[0]);
            //order by time of day
            Arrays.sort(alarmsArray, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    String[] alarm1 = a.split(" ");
                    // Minutes since midnight: "5 0 8 30" gives 8*60+30 = 510, so 08:30 sorts
                    // before 09:00 at 540.
                    int time1 = Integer.parseInt(alarm1[2]) * 60 + Integer.parseInt(alarm1[3]);
                    String[] alarm2 = b.split(" ");
                    int time2 = Integer.parseInt(alarm2[2]) * 60 + Integer.parseInt(alarm2[3]);
                    return time1 - time2;
                }
            });
            for (String s : alarmsArray) {
                String[] alarm = s.split(" ");
                // Each mode skips the other's flag. Any flag other than "0" or "1" shows in both
                // lists.
                if ((medicineMode && alarm[1].equals("0")) ||
                        (!medicineMode && alarm[1].equals("1"))) {
                    continue;
                }
                ids.add(alarm[0]);
                String text = Utils.getShortTime(this, Integer.parseInt(alarm[2]), Integer.parseInt(alarm[3]));

                if (medicineMode) {
                    // The name field is optional, so a medicine entry with only four fields shows
                    // just its time.
                    if (alarm.length > 4) {
                        text = text + " " + MedicineActivity.decode(alarm[4]);
                    }
                }
                options.add(text);
            }
        }
    }

    private void newAlarm() {
        Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra("medicine", medicineMode);
        startActivityForResult(intent, MainActivity.ALARM_ACTIVITY_REQUEST_CODE);
    }

    private void refreshList() {
        getAlarms();
        buttons.numberOfItems = getListLength();
        // Float division before ceil rounds partial pages up: 9 items with 4 fully visible give 3
        // pages, where integer division would give 2.
        buttons.numberOfPages = (int) Math.ceil((float) buttons.numberOfItems/(float) buttons.itemsFullyVisible);
        // Redraws the page Buttons was already showing, using the reloaded lists.
        showListPage(buttons.currentPage, buttons.listItems);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

}
