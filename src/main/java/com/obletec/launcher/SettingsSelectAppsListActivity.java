/*
 * Lists every app from Utils.getAppsList plus an SOS entry, sorted by name, so the user can assign
 * one to the grid cell given by the "row" and "column" extras. Buttons builds the paged list,
 * calling showListPage to fill the visible slots and listItemClick on a tap. A tap writes the
 * app's action string and name under that cell's keys and closes the screen.
 * SettingsSelectAppsActivity then sees the changed preference when it resumes.
 */
package com.obletec.launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsSelectAppsListActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;

    ArrayList<App> apps;

    /**
     * Target cell; without extras it stays at row 0, column 0.
     */
    int row = 0;
    int column = 0;

    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            row = extras.getInt("row", row);
            column = extras.getInt("column", column);
        }

        buttons = new Buttons(this);

        apps = Utils.getAppsList(this, buttons.preferences);

        // Special option "SOS"
        App sosApp = new App();
        sosApp.packageName = getPackageName();
        sosApp.activityName = "sos";
        sosApp.name = getString(R.string.app_name_sos);
        sosApp.icon = getResources().getDrawable(R.drawable.ic_medical_services_white_24dp);
        apps.add(sosApp);
        // The Collator orders names by the current locale rather than by raw character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App app1, App app2) {
                return collator.compare(app1.name, app2.name);
            }
        });

        // Sorting happens before the layout because the positions given to showListPage and
        // listItemClick index straight into apps.
        setLayout();

        Utils.loadIconsInBackground(this, apps);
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

        buttons.addListAndButtons(this, this, root, getString(R.string.settings_select_apps_list_title), "settings-select-apps-list-current-page", true, false, false);
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> items) {
        PackageManager packageManager = getPackageManager();

        for (int i = 0; i < buttons.itemsPerPage; i++) {
            // Pages start every itemsFullyVisible apps and fill itemsPerPage slots; slots past the
            // end of the list are hidden.
            int index = buttons.itemsFullyVisible * page + i;

            LinearLayout item = items.get(i);

            if (index >= apps.size()) {
                item.setVisibility(View.INVISIBLE);
            } else {
                if (item.getVisibility() != View.VISIBLE) item.setVisibility(View.VISIBLE);

                App app = apps.get(index);
                ImageView iconImageView = (ImageView)item.getChildAt(0);
                // A cached icon, such as the SOS drawable, is used directly; otherwise the icon is
                // loaded into this slot's view.
                if (app.icon != null) {
                    iconImageView.setImageDrawable(app.icon);
                } else {
                    Utils.loadAppIcon(this, app, iconImageView, packageManager);
                }
                ((TextView)item.getChildAt(1)).setText(app.name);
            }
        }
    }

    @Override
    public void listItemClick(int index, LinearLayout item) {
        App app = apps.get(index);
        // Stored as package, activity and profile index joined by dashes, the three-part form that
        // SettingsSelectAppsActivity parses back.
        buttons.preferences.putString("action-" + row + "-" + column, app.packageName + "-" + app.activityName + "-" + app.userProfileIndex);
        buttons.preferences.putString("action-name-" + row + "-" + column, app.name);
        finish();
    }

    @Override
    public int getListLength() {
        return apps.size();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
