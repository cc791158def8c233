/*
 * Lets the user choose small, medium or large text from a list built by Buttons. A tap stores the
 * option's position in preferences under "text-size" and closes the screen.
 */
package com.obletec.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SettingsTextSizeActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;

    String options[];

    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        // Order matters because listItemClick stores the array index: small is 0, medium 1 and
        // large 2.
        options = new String[] { getString(R.string.settings_text_size_small), getString(R.string.settings_text_size_medium), getString(R.string.settings_text_size_large) };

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

        buttons.addListAndButtons(this, this, root, getString(R.string.settings_text_size_title), "settings-text-size-current-page", false, false, false);
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> items) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            // Pages start every itemsFullyVisible entries; with only three options, any slot at
            // index 3 or higher is hidden.
            int index = buttons.itemsFullyVisible * page + i;

            LinearLayout item = items.get(i);

            if (index >= options.length) {
                item.setVisibility(View.INVISIBLE);
            } else {
                if (item.getVisibility() != View.VISIBLE) item.setVisibility(View.VISIBLE);

                ((TextView)item.getChildAt(0)).setText(options[index]);
            }
        }
    }

    @Override
    public void listItemClick(int index, LinearLayout item) {
        // Only the index is stored, not the label, so the saved value is the same in every
        // language.
        buttons.preferences.putInt("text-size", index);
        finish();
    }

    @Override
    public int getListLength() {
        return options.length;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-right transition reverses the slide-left entry set in onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
