/*
 * Shows the home-screen grid of numberOfRows by numberOfColumns actions read from preferences, so
 * the user can pick which cell to change. Each cell's stored action string is parsed into an App.
 * A dash-separated package, activity and profile index resolves to a launcher activity, "sos" and
 * "photos" become entries for this package, and any other value leaves the cell empty. Tapping a
 * cell opens SettingsSelectAppsListActivity with its row and column. onResume rebuilds the screen
 * when the stored grid no longer matches actions.
 */
package com.obletec.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class SettingsSelectAppsActivity extends AppCompatActivity {
    Buttons buttons;

    PackageManager packageManager;

    /**
     * Raw stored action per cell, indexed [row][column]; onResume compares it with preferences to
     * detect edits.
     */
    String[][] actions;
    String[][] actionsNames;
    /**
     * Parsed App per cell, or null where the action is "none" or unrecognised; only non-null cells
     * get an icon.
     */
    App[][] apps;

    LinearLayout actionsButtons[][];

    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        packageManager = getPackageManager();

        buttons = new Buttons(this);

        LauncherApps launcherApps = null;
        List<UserHandle> profiles = null;
        // LauncherApps and its profile list are used only on Android O and later; older versions
        // resolve through PackageManager and ignore the profile index.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            launcherApps = getSystemService(LauncherApps.class);
            profiles = launcherApps.getProfiles();
        }

        actions = new String[buttons.numberOfRows][];
        actionsNames = new String[buttons.numberOfRows][];
        actionsButtons = new LinearLayout[buttons.numberOfRows][];
        apps = new App[buttons.numberOfRows][];

        for (int i = 0; i < actions.length; i++) {
            actions[i] = new String[buttons.numberOfColumns];
            actionsNames[i] = new String[buttons.numberOfColumns];
            actionsButtons[i] = new LinearLayout[buttons.numberOfColumns];
            apps[i] = new App[buttons.numberOfColumns];
            for (int j = 0; j < actions[i].length; j++) {
                // Keys combine the row and column, for example action-1-2. An unset cell reads as
                // "none", which no branch below matches.
                actions[i][j] = buttons.preferences.getString("action-" + i + "-" + j, "none");
                actionsNames[i][j] = buttons.preferences.getString("action-name-" + i + "-" + j, "");

                String[] actionParts = actions[i][j].split("-");
                // For example, "pkg-Act-1" splits into package pkg, activity Act and profile index
                // 1. A value with more or fewer dashes is not treated as an app.
                if (actionParts.length == 3) {
                    App actionApp = new App();
                    actionApp.packageName = actionParts[0];
                    actionApp.activityName = actionParts[1];
                    actionApp.name = actionsNames[i][j];
                    actionApp.userProfileIndex = Integer.parseInt(actionParts[2]);

                    Intent appIntent = new Intent(Intent.ACTION_MAIN);
                    appIntent.addCategory(Intent.CATEGORY_HOME);
                    appIntent.setComponent(new ComponentName(actionApp.packageName, actionApp.activityName));

                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // The stored index selects an entry of getProfiles(), so it has to fall
                        // within that list's size.
                        if (launcherApps != null) actionApp.info = launcherApps.resolveActivity(appIntent, profiles.get(actionApp.userProfileIndex));
                    } else {
                        actionApp.info = getPackageManager().resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    }

                    apps[i][j] = actionApp;
                } else if (actions[i][j].equals("sos")) {
                    App sosApp = new App();
                    sosApp.packageName = getPackageName();
                    sosApp.activityName = "sos";

                    apps[i][j] = sosApp;
                } else if (actions[i][j].equals("photos")) {
                    App photosApp = new App();
                    photosApp.packageName = getPackageName();
                    photosApp.activityName = "photos";

                    apps[i][j] = photosApp;
                }
            }
        }

        setLayout();

        Utils.loadIconsInBackground(this, apps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);

        // After a return from the list screen with a changed preference, the activity restarts
        // through finish and startActivity, so the grid is rebuilt from preferences.
        if (Utils.checkAppGridChanged(actions, buttons.preferences)) {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {
        Resources resources = getResources();

        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);

        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        buttons.addTitle(this, root, getString(R.string.settings_select_apps_title));

        int left;
        // Top of the first row, chosen so the last row ends exactly at the bottom bar. For
        // example, height 1000, bottomHeight 100, cellDimension 200, innerMargin 10 and 3 rows
        // give 1000-100-200-420 = 280. The rows then sit at 280, 490 and 700, and the last ends at
        // 900.
        int top = buttons.height - buttons.bottomHeight - buttons.cellDimension - (buttons.cellDimension + buttons.innerMargin) * (actions.length - 1);
        for (int i = 0; i < actions.length; i++) {
            // Reset for each row to centre it horizontally. For example, width 720, 3 columns,
            // cell 200 and margin 10 give 360 - 620/2 = 50.
            left = (buttons.width / 2) - (buttons.numberOfColumns * buttons.cellDimension + (buttons.numberOfColumns - 1) * buttons.innerMargin) / 2;

            for (int j = 0; j < actions[i].length; j++) {
                String action = actions[i][j];
                // Final copies for the click listener, which sends them as the row and column
                // extras.
                final int row = i;
                final int column = j;
                actionsButtons[i][j] = buttons.addImageButton(this, root, left, top, buttons.cellDimension, buttons.cellDimension, 0, actionsNames[i][j], new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        Intent intent = new Intent(context, SettingsSelectAppsListActivity.class);
                        intent.putExtra("row", row);
                        intent.putExtra("column", column);
                        startActivity(intent);
                    }
                });

                if (apps[i][j] != null) {
                    App app = apps[i][j];
                    ImageView iconImageView = (ImageView)actionsButtons[i][j].getChildAt(0);
                    // Padding of 5dp, converted to pixels by the screen density.
                    int padding = (int)(5 * buttons.density);
                    // The icon is looked up from the action string first. When none is found, the
                    // padding changes and the app's own icon is loaded through Utils.loadAppIcon.
                    app.icon = Utils.getIcon(this, resources, action);
                    if (app.icon != null) {
                        iconImageView.setPadding(padding, padding * 2, padding, 0);
                        iconImageView.setImageDrawable(app.icon);
                        // Icons are tinted with the theme colour for any theme other than
                        // "default".
                        if (!buttons.theme.equals("default")) iconImageView.setColorFilter(buttons.iconsColor);
                    } else {
                        iconImageView.setPadding(padding * 2, padding * 2, padding * 2, padding);
                        Utils.loadAppIcon(this, app, iconImageView, packageManager);
                    }
                }

                left += buttons.cellDimension + buttons.innerMargin;
            }

            top += buttons.cellDimension + buttons.innerMargin;
        }

        buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                finish();
            }
        });

        // The content fills the whole window, matching the full-size coordinates used for the grid
        // above.
        setContentView(root, contentParams);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
