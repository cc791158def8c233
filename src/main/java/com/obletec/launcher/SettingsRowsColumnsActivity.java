/*
 * Offers a paged list of counts to pick either the number of grid columns (1 to 4) or rows (1 to
 * 6), chosen by the boolean "type" extra. Buttons builds the list and calls back showListPage to
 * fill each page and listItemClick on a tap. A tap stores the chosen count in preferences and
 * closes the screen.
 */
package com.obletec.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SettingsRowsColumnsActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;

    String options[];

    PocketProtection pocketProtection;

    /**
     * True picks columns, and it is also the value kept when the extra is absent.
     */
    boolean configuringColumns = true; // or rows

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            configuringColumns = extras.getBoolean("type", true);
        }

        buttons = new Buttons(this);

        if (configuringColumns) {
            options = new String[]{"1", "2", "3", "4"};
        } else {
            options = new String[]{"1", "2", "3", "4", "5", "6"};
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
        RelativeLayout list = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, list, buttons);

        list.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(list);

        String title;
        String pageKey;
        if (configuringColumns) {
            title = getString(R.string.settings_columns_title);
            // Each mode passes its own page key to addListAndButtons, so the two lists never share
            // a page value.
            pageKey = "settings-columns-current-page";
        } else {
            title = getString(R.string.settings_rows_title);
            pageKey = "settings-rows-current-page";
        }

        buttons.addListAndButtons(this, this, list, title, pageKey, false, false, false);
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> items) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            // Pages start every itemsFullyVisible entries but fill itemsPerPage slots. For
            // example, with 4 fully visible, 5 slots and page 1, the slots show indices 4 to 8; in
            // rows mode indices 6 to 8 are hidden.
            int index = buttons.itemsFullyVisible * page + i;

            LinearLayout item = items.get(i);

            if (index >= options.length) {
                // INVISIBLE rather than GONE keeps the slot's space, so the rest of the page stays
                // in place.
                item.setVisibility(View.INVISIBLE);
            } else {
                if (item.getVisibility() != View.VISIBLE) item.setVisibility(View.VISIBLE);

                ((TextView)item.getChildAt(0)).setText(options[index]);
            }
        }
    }

    @Override
    public void listItemClick(int index, LinearLayout item) {
        if (configuringColumns) {
            // Stored counts are one-based: index 2, the third option, stores 3.
            buttons.preferences.putInt("number-of-columns", index + 1);
        } else {
            buttons.preferences.putInt("number-of-rows", index + 1);
        }
        finish();
    }

    @Override
    public int getListLength() {
        return options.length;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
