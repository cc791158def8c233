/*
 * Shows every app from Utils.getAppsList as a paged list, sorted by display name, and marks apps
 * that have a pending status-bar notification. Buttons builds the list and calls back into
 * showListPage, listItemClick and getListLength, which all index the same sorted apps list.
 * onCreate loads and sorts the apps before setLayout, so the list never sees an unsorted order.
 * setLayout also creates pocketProtection, which onResume and onPause rely on.
 */
package com.obletec.launcher;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppsListActivity extends AppCompatActivity implements ListActivity {

    Buttons buttons;
    /**
     * Sorted once in onCreate and then only read, so an index from the list callbacks always means
     * the same app.
     */
    ArrayList<App> apps;
    PocketProtection pocketProtection;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        apps = Utils.getAppsList(this, buttons.preferences);
        // A Collator orders names by the default locale's rules, so case and accents sort
        // naturally instead of by raw character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App p1, App p2) {
                return collator.compare(p1.name, p2.name);
            }
        });
        setLayout();
        // Icons load in the background after the list exists; showListPage loads any icon that is
        // still missing when its row is shown.
        Utils.loadIconsInBackground(this, apps);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registers the proximity listener each time the screen comes back; onPause unregisters
        // it, so the sensor only runs while this screen is visible.
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        buttons.addListAndButtons(this, this, root, null, "apps-list-current-page", true, false, false);
    }


    /**
     * Fills the slots in layouts for one page. The start index steps by itemsFullyVisible while
     * the loop runs itemsPerPage times, so a partly visible last row repeats on the next page. For
     * example, with 6 slots and 5 fully visible, page 2 shows apps 10 to 15.
     */
    @Override public void showListPage(int page, ArrayList<LinearLayout> layouts) {
        PackageManager manager = getPackageManager();
        for(int i = 0; i < buttons.itemsPerPage; i++) {
            int appIndex = i + page * buttons.itemsFullyVisible;
            LinearLayout layout = layouts.get(i);
            // Slots past the end are made INVISIBLE rather than GONE, so they keep their space and
            // the rows don't shift on the last page.
            if(appIndex >= apps.size()) {
                layout.setVisibility(View.INVISIBLE);
                continue;
            }
            if(layout.getVisibility() != View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
            }
            App app = apps.get(appIndex);

            // Each row is expected to hold the icon view at child 0 and the name view at child 1.
            ImageView iconView = (ImageView)layout.getChildAt(0);
            if(app.icon != null) {
                iconView.setImageDrawable(app.icon);
            } else {
                // The icon isn't loaded yet, so it is loaded now and shown in this view.
                Utils.loadAppIcon(this, app, iconView, manager);
            }

            TextView nameView = (TextView)layout.getChildAt(1);
            nameView.setText(app.name);

            // The activated state is the visual marker for a pending notification; it is set or
            // cleared on every redraw so reused rows don't keep a stale mark.
            if(appHasNotification(app)) {
                layout.setActivated(true);
            } else {
                layout.setActivated(false);
            }
        }
    }

    @Override public void listItemClick(int index, LinearLayout item) {
        // Clears the marker at once, since opening the app is expected to deal with its
        // notification.
        if(item.isActivated()) {
            item.setActivated(false);
        }
        Utils.openRegularApp(this, apps.get(index));
    }

    @Override public int getListLength() {
        return apps.size();
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Returns true for the first active notification that belongs to this app, and stores that
     * notification's contentIntent in app.notificationIntent. Only clearable notifications above
     * minimum priority count.
     */
    public boolean appHasNotification(App app) {
        // Reset first so an intent from an earlier check doesn't survive once the notification is
        // gone.
        app.notificationIntent = null;
        // StatusBarNotification needs API 18, so older devices never show markers.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(MainNotificationListener.getNotifications() != null) {
                StatusBarNotification[] activeNotifications = MainNotificationListener.getNotifications();
                for (int i = 0; i < activeNotifications.length; i++) {
                    if(activeNotifications[i].getNotification().priority > Notification.PRIORITY_MIN && activeNotifications[i].isClearable()) {
                        String packageName = activeNotifications[i].getPackageName();
                        // Call notifications from the system telecom package are credited to the
                        // phone activity entry, not to the telecom app.
                        if(packageName.equals("com.android.server.telecom") && app.activityName.equals("com.obletec.phone.PhoneActivity")) {
                            app.notificationIntent = activeNotifications[i].getNotification().contentIntent;
                            return true;
                        }
                        if (packageName.equals(app.packageName)) {
                            // Because packageName already equals app.packageName here, this is
                            // true for any package other than the launcher itself. The launcher's
                            // own notifications fall through to the ID checks below.
                            if(!packageName.equals(getPackageName()) || !app.packageName.equals(getPackageName())) {
                                app.notificationIntent = activeNotifications[i].getNotification().contentIntent;
                                return true;
                            }
                            // The launcher's own notifications are told apart by ID: the alarm
                            // marks the clock screen and the medicine reminder marks the medicine
                            // screen.
                            int id = activeNotifications[i].getId();
                            if(id == MainActivity.ALARM_NOTIFICATION_ID && app.activityName.equals(ClockActivity.class.getName())) {
                                app.notificationIntent = activeNotifications[i].getNotification().contentIntent;
                                return true;
                            }
                            if(id == MainActivity.MEDICINE_NOTIFICATION_ID && app.activityName.equals(MedicineActivity.class.getName())) {
                                app.notificationIntent = activeNotifications[i].getNotification().contentIntent;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

}
