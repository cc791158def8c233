/*
 * Builds a home screen made of a grid of action buttons, a clock and date row above it, and two
 * bottom buttons that open settings and the full app list. onCreate seeds default grid entries in
 * preferences on first run and turns each stored action string into an App entry. setLayout then
 * creates the views and wires the click handlers, and icons load in the background afterwards.
 * While the screen is shown, time broadcasts refresh the clock, and a notifications-changed
 * broadcast re-runs updateNotifications, which clears every highlight and then marks the cells
 * whose app has a live notification. The SOS action works out a number and opens either the
 * emergency dialer or the regular dialer.
 */
package com.obletec.launcher;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes for permission and activity requests; within this class only
     * EMERGENCY_REQUEST_CODE is both requested and matched, in openSOSApp and
     * onRequestPermissionsResult.
     */
    public static final int READ_CALL_LOG_AND_READ_CONTACTS_REQUEST_CODE = 1;
    public static final int CALL_PHONE_REQUEST_CODE = 2;
    public static final int CHANGE_DEFAULT_DIALER_REQUEST_CODE = 3;
    public static final int WRITE_CONTACTS_AND_GET_ACCOUNTS_REQUEST_CODE = 4;
    public static final int CONTACT_ACTIVITY_REQUEST_CODE = 5;
    public static final int ALARM_ACTIVITY_REQUEST_CODE = 6;
    public static final int MESSAGES_ACTIVITY_REQUEST_CODE = 7;
    public static final int READ_SMS_REQUEST_CODE = 8;
    public static final int CHANGE_DEFAULT_SMS_APP_REQUEST_CODE = 9;
    public static final int COMPOSE_ACTIVITY_REQUEST_CODE = 10;
    public static final int SEND_SMS_REQUEST_CODE = 11;
    /**
     * Notification IDs; findAppForNotification maps this app's own alarm, medicine and missed-call
     * IDs to the grid cell of the matching screen.
     */
    public static final int ALARM_NOTIFICATION_ID = 12;
    public static final int MEDICINE_NOTIFICATION_ID = 13;
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 14;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 15;
    public static final int MISSED_CALL_NOTIFICATION_ID = 16;
    public static final int UNINSTALL_APP_REQUEST_CODE = 17;
    public static final int READ_CONTACTS_REQUEST_CODE = 18;
    public static final int CHOOSE_CONTACT_ACTIVITY_REQUEST_CODE = 19;
    public static final int ALARM_DISMISS_REQUEST_CODE = 20;
    public static final int PHONE_DISMISS_CALL_REQUEST_CODE = 21;
    public static final int PHONE_ANSWER_CALL_REQUEST_CODE = 22;
    public static final int EMERGENCY_REQUEST_CODE = 23;


    public static final int ALARM_BASE_REQUEST_CODE = 100;

    /**
     * Parallel grids indexed [row][column], each sized numberOfRows by numberOfColumns in
     * onCreate: actions holds the raw stored string ("none" when unset), actionsNames the label,
     * actionsButtons the created view, and apps the parsed entry or null.
     */
    String[][] actions;
    String[][] actionsNames;
    LinearLayout[][] actionsButtons;
    App[][] apps;
    Buttons buttons;
    PackageManager packageManager;
    PocketProtection pocketProtection;
    TextView clockTimeView = null;
    TextView clockDateView = null;

    /**
     * Registered in onResume only when notification access is granted, and unregistered and reset
     * to null in onPause.
     */
    NotificationUpdateReceiver notificationUpdateReceiver = null;
    /**
     * Content intent of the latest gallery-app notification; openPhotosApp sends it at most once
     * and then clears it.
     */
    PendingIntent photosNotificationIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the reverse slide played in finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        packageManager = getPackageManager();
        buttons = new Buttons(this);

        // Runs only until "initialized" is stored, so defaults are written once and later user
        // changes to the grid are not overwritten.
        if (!buttons.preferences.getBoolean("initialized", false)) {

            String obletecPackageName = this.getPackageName();
            // Telephony counts as present when the system feature is declared or the
            // TelephonyManager reports a phone type other than none. Without it, the SOS, messages
            // and phone cells are never written and read back as "none".
            boolean hasTelephonyFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (!hasTelephonyFeature){
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                if(telephonyManager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE){
                    hasTelephonyFeature = true;
                }
            }
            // Stored keys are action-row-column, with values in the form
            // package-class-profileIndex. Here that is this app's package, the clock class and
            // profile 0.
            buttons.preferences.putString("action-0-1", obletecPackageName + "-" + ClockActivity.class.getName() + "-" + 0);
            buttons.preferences.putString("action-1-0", "photos");
            buttons.preferences.putString("action-1-1", obletecPackageName + "-" + MedicineActivity.class.getName() + "-" + 0);
            if (hasTelephonyFeature) {
                buttons.preferences.putString("action-0-0", "sos");
                buttons.preferences.putString("action-2-0", "com.obletec.messages-com.obletec.messages.MessagesActivity-0");
                buttons.preferences.putString("action-2-1", "com.obletec.phone-com.obletec.phone.PhoneActivity-0");
            }
            buttons.preferences.putString("action-name-0-1", getString(R.string.app_name_alarms));
            buttons.preferences.putString("action-name-1-0", getString(R.string.app_name_photos));
            buttons.preferences.putString("action-name-1-1", getString(R.string.app_name_medicine));
            if (hasTelephonyFeature) {
                buttons.preferences.putString("action-name-0-0", getString(R.string.app_name_sos));
                buttons.preferences.putString("action-name-2-0", getString(R.string.app_name_messages));
                buttons.preferences.putString("action-name-2-1", getString(R.string.app_name_phone));
            }
            buttons.preferences.putBoolean("initialized", true);
        }

        // On O and later the user profiles are listed so each entry's profile index can choose the
        // user the activity is resolved in; below O both stay null and the package manager
        // resolves instead.
        LauncherApps launcherApps = null;
        List<UserHandle> profiles = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launcherApps = this.getSystemService(LauncherApps.class);
            profiles = launcherApps.getProfiles();
        }

        actions = new String[buttons.numberOfRows][];
        actionsNames = new String[buttons.numberOfRows][];
        actionsButtons = new LinearLayout[buttons.numberOfRows][];
        apps = new App[buttons.numberOfRows][];

        // icons are loaded in background once the layout is built
        for (int i = 0; i < actions.length; ++i) {
            actions[i] = new String[buttons.numberOfColumns];
            actionsNames[i] = new String[buttons.numberOfColumns];
            actionsButtons[i] = new LinearLayout[buttons.numberOfColumns];
            apps[i] = new App[buttons.numberOfColumns];
            for (int j = 0; j < actions[i].length; ++j) {
                actions[i][j] = buttons.preferences.getString("action-" + i + "-" + j, "none");
                actionsNames[i][j] = buttons.preferences.getString("action-name-" + i + "-" + j, "");
                String[] tokens = actions[i][j].split("-");

                // Only an entry with exactly three tokens is an app, in the form
                // package-activity-profileIndex. For example,
                // "com.obletec.phone-com.obletec.phone.PhoneActivity-0" splits into the
                // package, the class and 0. "sos" and "photos" are single-word keywords. Any other
                // value, including the "none" default, leaves apps[i][j] null.
                if (tokens.length == 3) {  // app
                    App app = new App();
                    app.packageName = tokens[0];
                    app.activityName = tokens[1];
                    app.name = actionsNames[i][j];
                    // The third token must be numeric; Integer.parseInt throws
                    // NumberFormatException otherwise, which would abort onCreate.
                    app.userProfileIndex = Integer.parseInt(tokens[2]);

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setComponent(new ComponentName(app.packageName, app.activityName));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (launcherApps != null) {
                            // The index picks an entry from getProfiles, so an index at or beyond
                            // that list's size throws IndexOutOfBoundsException.
                            app.info = launcherApps.resolveActivity(intent, profiles.get(app.userProfileIndex));
                        }
                    } else {
                        app.info = this.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    }
                    apps[i][j] = app;
                } else if (actions[i][j].equals("sos")) {
                    // Keyword cells get this app's package and the keyword as activity name, so
                    // notification clearing and the SOS check in the click handler can treat them
                    // like app cells.
                    App app = new App();
                    app.packageName = this.getPackageName();
                    app.activityName = "sos";
                    apps[i][j] = app;
                } else if (actions[i][j].equals("photos")) {
                    App app = new App();
                    app.packageName = this.getPackageName();
                    app.activityName = "photos";
                    apps[i][j] = app;
                }
            }
        }
        setLayout();
        // apps is handed over after setLayout has set app.icon for cells with a built-in icon.
        Utils.loadIconsInBackground(this, apps);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The clock receiver lives from onStart to onStop, so the clock keeps updating while the
        // activity is visible but paused.
        registerClockReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pocketProtection is created in setLayout, so this relies on onCreate having finished.
        pocketProtection.onResume();
        buttons.onResume(this);
        // The wizard is started on top at every resume until "wizard-complete" is stored.
        if (!buttons.preferences.getBoolean("wizard-complete", false)) {
            Intent intent = new Intent(this, WizardActivity.class);
            this.startActivity(intent);
        }

        // When the stored grid no longer matches what onCreate read, the activity finishes and
        // restarts with its own intent, so onCreate parses the grid again.
        if (Utils.checkAppGridChanged(actions, buttons.preferences)) {
            finish();
            startActivity(this.getIntent());
        }

        // The clock is refreshed at once because ACTION_TIME_TICK arrives only at minute
        // boundaries.
        updateTime();
        if (hasNotificationsAccessPermission(this)) {
            notificationUpdateReceiver = new NotificationUpdateReceiver();
            registerReceiver(notificationUpdateReceiver, new IntentFilter("notifications_list_changed"));
            // Applies the current notification list straight away instead of waiting for the next
            // broadcast.
            updateNotifications();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        pocketProtection.onPause();
        if (notificationUpdateReceiver != null) {
            try {
                unregisterReceiver(notificationUpdateReceiver);
            }catch (IllegalArgumentException e) {
                // the receiver may not be registered anymore; ignoring this prevents a crash
            }
            // Reset so the next onPause does not unregister again and onResume registers a fresh
            // receiver.
            notificationUpdateReceiver = null;
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        unregisterClockReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the READ_PHONE_STATE request made by openSOSApp is handled here. With an empty
        // grantResults the loop does not run and openSOSApp is called, which checks the permission
        // again itself.
        if (requestCode == EMERGENCY_REQUEST_CODE) {
            boolean allPermissionsAreGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsAreGranted = false;
                    break;
                }
            }
            if (allPermissionsAreGranted) {
                openSOSApp();
            }
        }
    }

    /**
     * Places every view at absolute pixel coordinates from the Buttons measurements: the clock row
     * sits directly above the grid, and the grid ends just above the bottom bar.
     */
    private void setLayout() {
        final Resources resources = getResources();
        final RelativeLayout layout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, layout, buttons);
        layout.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Top of the clock row, counted up from the bottom. Example: height 2000, bottomHeight
        // 200, clockHeight 150, cellDimension 300, innerMargin 20 and 3 rows give
        // 2000-200-150-300-640 = 710. The grid then starts at 860, and its last row spans 1500 to
        // 1800, which is height minus bottomHeight.
        int y = buttons.height - buttons.bottomHeight - buttons.clockHeight - buttons.cellDimension - (buttons.cellDimension + buttons.innerMargin) * (actions.length - 1);
        // Date and time share the width inside the side margins, half each, with the date on the
        // left.
        int width = (buttons.width - 2 * buttons.margin) / 2;
        clockDateView = buttons.addText(this, layout, buttons.margin, y, width, buttons.clockHeight, Gravity.CENTER_VERTICAL | Gravity.LEFT, buttons.textViewTextSize, "");
        clockDateView.setMaxLines(2);
        // The time size depends on the textSize setting. With 1 it is 1.9 times textViewTextSize,
        // so 20 becomes 38; with 2 it is 1.4 times; any other value keeps textViewTextSizeLarge.
        int timeSize = buttons.textViewTextSizeLarge;
        if (buttons.textSize == 1) {
            timeSize = (int) (buttons.textViewTextSize * 1.9f);
        } else if (buttons.textSize == 2) {
            timeSize = (int) (buttons.textViewTextSize * 1.4f);
        }
        clockTimeView = buttons.addText(this, layout, buttons.margin + width, y, width, buttons.clockHeight, Gravity.CENTER_VERTICAL | Gravity.RIGHT, timeSize, "");
        clockTimeView.setMaxLines(1);
        clockTimeView.setHorizontallyScrolling(true);
        y += buttons.clockHeight;

        for (int row = 0; row < actions.length; ++row) {
            // Starts each row so the grid is centred. Example: width 1080, 3 columns, cell 300,
            // innerMargin 20 give a grid 940 wide, so x = 540 - 470 = 70.
            int x = buttons.width / 2 - (buttons.numberOfColumns * buttons.cellDimension + (buttons.numberOfColumns - 1) * buttons.innerMargin) / 2;
            for (int column = 0; column < actions[row].length; ++column) {
                // Final copies are needed for capture by the listener; the action string is fixed
                // when the layout is built, and the onResume grid check restarts the activity when
                // it changes.
                final String action = actions[row][column];
                final int finalRow = row;
                final int finalColumn = column;
                actionsButtons[row][column] = buttons.addImageButton(this, layout, x, y, buttons.cellDimension, buttons.cellDimension,
                        0, actionsNames[row][column], new OnClickListener() {
                            @Override
                            public void onClick(Context context) {
                                // An empty cell opens the app chooser, passing its row and column
                                // so the choice can be stored for that cell.
                                if (action.equals("none")) {
                                    Intent intent = new Intent(context, SettingsSelectAppsListActivity.class);
                                    intent.putExtra("row", finalRow);
                                    intent.putExtra("column", finalColumn);
                                    startActivity(intent);
                                } else if (action.equals("photos")) {
                                    openPhotosApp(actionsButtons[finalRow][finalColumn]);
                                } else if (action.equals("sos") || apps[finalRow][finalColumn].activityName.equals("sos")) {
                                    openSOSApp();
                                } else {
                                    App app = apps[finalRow][finalColumn];
                                    // The phone and messages cells point to separate packages. If
                                    // the package is missing, InstallActivity is shown with the
                                    // boolean extra "phone" telling which one, and nothing else is
                                    // launched.
                                    if (app.packageName.equals("com.obletec.phone")) {
                                        if (!Utils.isAppInstalled(packageManager, app.packageName)) {
                                            Intent intent = new Intent(context, InstallActivity.class);
                                            intent.putExtra("phone", true);
                                            startActivity(intent);
                                            return;
                                        }
                                    } else if (app.packageName.equals("com.obletec.messages")) {
                                        if (!Utils.isAppInstalled(packageManager, app.packageName)) {
                                            Intent intent = new Intent(context, InstallActivity.class);
                                            intent.putExtra("phone", false);
                                            startActivity(intent);
                                            return;
                                        }
                                    }
                                    Utils.openRegularApp(context, app);
                                }
                            }
                        });

                // Cells with an App entry get an icon. Utils.getIcon is tried first with the
                // action string; a hit is shown with extra top padding and is tinted with
                // iconsColor unless the theme is "default". Otherwise the installed app's icon is
                // loaded with more even padding.
                if (apps[row][column] != null) {
                    App app = apps[row][column];
                    ImageView image = (ImageView) actionsButtons[row][column].getChildAt(0);
                    // 5 dp in pixels, for example 15 px at density 3.
                    int padding = (int) (5 * buttons.density);
                    app.icon = Utils.getIcon(this, resources, action);
                    if (app.icon != null) {
                        image.setPadding(padding, 2 * padding, padding, 0);
                        image.setImageDrawable(app.icon);
                        if (!buttons.theme.equals("default")) {
                            image.setColorFilter(buttons.iconsColor);
                        }
                    } else {
                        image.setPadding(2 * padding, 2 * padding, 2 * padding, padding);
                        Utils.loadAppIcon(this, app, image, packageManager);
                    }
                }
                x += buttons.cellDimension + buttons.innerMargin;
            }
            y += buttons.cellDimension + buttons.innerMargin;
        }
        // The settings button sits at the left margin and the apps-list button starts half an
        // innerMargin right of centre; both begin innerMargin below the grid's bottom edge.
        buttons.addImageHorizontalButton(this, layout, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin,
                buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_settings_24, getString(R.string.main_settings), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        startActivity(new Intent(context, SettingsActivity.class));
                    }
                });
        buttons.addImageHorizontalButton(this, layout, buttons.width / 2 + buttons.innerMargin / 2, buttons.height - buttons.bottomHeight + buttons.innerMargin,
                buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_arrow_forward_24, getString(R.string.main_apps), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        startActivity(new Intent(context, AppsListActivity.class));
                    }
                });
        setContentView(layout, layoutParams);
    }

    /**
     * Receives minute ticks and clock or time-zone changes while registered between onStart and
     * onStop.
     */
    private final BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    private void registerClockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(clockReceiver, filter);
    }

    /**
     * Returns early while setLayout has not yet created the clock views. The time follows the
     * user's 12/24-hour setting and the date uses the locale's long format.
     */
    private void updateTime() {
        if (clockTimeView == null || clockDateView == null) {
            return;
        }
        Date dateObj = new Date();
        String timePattern = DateFormat.getTimeFormat(this).format(dateObj);
        String datePattern = DateFormat.getLongDateFormat(this).format(dateObj);
        clockTimeView.setText(timePattern);
        clockDateView.setText(datePattern);
    }

    private void unregisterClockReceiver() {
        unregisterReceiver(clockReceiver);
    }

    class NotificationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotifications();
        }
    }

    /**
     * Reads the colon-separated list of enabled listener components from secure settings and
     * matches on package name only, so any listener component of this package counts. A missing or
     * empty setting gives false, and entries that cannot be parsed are skipped.
     */
    public static boolean hasNotificationsAccessPermission(Context context) {
        final String packageName = context.getPackageName();
        final String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(notificationListeners)) {
            final String[] names = notificationListeners.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName componentName = ComponentName.unflattenFromString(names[i]);
                if (componentName != null) {
                    if (TextUtils.equals(packageName, componentName.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works in two passes. First, every cell's notification intent and highlight, and the photos
     * intent, are cleared. Then each notification with priority above minimum that is clearable is
     * matched to a cell, so minimum-priority or ongoing notifications never highlight a button.
     */
    public void updateNotifications() {
        for (int i = 0; i < buttons.numberOfRows; ++i) {
            for (int j = 0; j < buttons.numberOfColumns; ++j) {
                if (apps[i][j] != null) {
                    apps[i][j].notificationIntent = null;
                    if (actionsButtons[i][j].isActivated()) {
                        actionsButtons[i][j].setActivated(false);
                    }
                }
            }
        }
        photosNotificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Nothing is matched while the listener holds no array.
            if (MainNotificationListener.getNotifications() != null) {
                StatusBarNotification[] notifications = MainNotificationListener.getNotifications();
                for (int i = 0; i < notifications.length; ++i) {
                    if ((notifications[i].getNotification().priority > Notification.PRIORITY_MIN) && (notifications[i].isClearable())) {
                        findAppForNotification(notifications[i]);
                    }
                }
            }
        }
    }

    /**
     * Notifications from other packages go to the first cell whose package matches. Those from
     * this app or the telecom server are routed by notification ID to a fixed screen class. Only
     * the first matching cell is updated, and a match returns before the gallery check.
     */
    private void findAppForNotification(StatusBarNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String appPackageName = notification.getPackageName();
            if (!appPackageName.equals(this.getPackageName()) && !appPackageName.equals("com.android.server.telecom")) {
                for (int i = 0; i < buttons.numberOfRows; ++i) {
                    for (int j = 0; j < buttons.numberOfColumns; ++j) {
                        if ((apps[i][j] != null) && apps[i][j].packageName.equals(appPackageName)) {
                            apps[i][j].notificationIntent = notification.getNotification().contentIntent;
                            if (!actionsButtons[i][j].isActivated()) {
                                actionsButtons[i][j].setActivated(true);
                            }
                            return;
                        }
                    }
                }
            } else {
                String activityName;
                int id = notification.getId();
                // Own notifications map as follows: alarm to the clock screen, medicine to the
                // medicine screen, and a missed call or anything from telecom to the phone
                // activity. Any other ID from this app is ignored.
                if (id == ALARM_NOTIFICATION_ID) {
                    activityName = ClockActivity.class.getName();
                } else if (id == MEDICINE_NOTIFICATION_ID) {
                    activityName = MedicineActivity.class.getName();
                } else if (id == MISSED_CALL_NOTIFICATION_ID || appPackageName.equals("com.android.server.telecom")) {
                    activityName = "com.obletec.phone.PhoneActivity";
                } else {
                    return;
                }
                for (int i = 0; i < buttons.numberOfRows; ++i) {
                    for (int j = 0; j < buttons.numberOfColumns; ++j) {
                        if ((apps[i][j] != null) && apps[i][j].activityName.equals(activityName)) {
                            // The full-screen intent is kept when the notification has no content
                            // intent.
                            if (notification.getNotification().contentIntent == null) {
                                apps[i][j].notificationIntent = notification.getNotification().fullScreenIntent;
                            } else {
                                apps[i][j].notificationIntent = notification.getNotification().contentIntent;
                            }
                            if (!actionsButtons[i][j].isActivated()) {
                                actionsButtons[i][j].setActivated(true);
                            }
                            return;
                        }
                    }
                }
            }
            // Reached only when no cell matched. If the package offers a gallery activity, the
            // "photos" cell is highlighted and the intent is kept; a later gallery notification
            // overwrites the earlier intent.
            if(isPhotosApp(appPackageName)){
                LinearLayout button = getButton("photos");
                if(button != null){
                    button.setActivated(true);
                }
                photosNotificationIntent = notification.getNotification().contentIntent;
            }
        }
    }

    /**
     * Returns the first cell whose stored action equals the keyword exactly, or null when none
     * does.
     */
    private LinearLayout getButton(String action){
        for (int i = 0; i < actions.length; ++i) {
            for (int j = 0; j < actions[i].length; ++j) {
                if(actions[i][j].equals(action)){
                    return actionsButtons[i][j];
                }
            }
        }
        return null;
    }

    /**
     * Queries the gallery-category activities anew on each call, so it reflects apps installed or
     * removed since the last update.
     */
    private boolean isPhotosApp(String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : pkgAppsList) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void openPhotosApp(LinearLayout actionButton) {
        // A pending notification intent takes priority and is used once. On success or
        // cancellation the highlight and intent are cleared, and after a cancellation the normal
        // launch follows.
        if (photosNotificationIntent != null) {
            try {
                photosNotificationIntent.send();
                actionButton.setActivated(false);
                photosNotificationIntent = null;
                return;
            } catch (PendingIntent.CanceledException e) {
                actionButton.setActivated(false);
                photosNotificationIntent = null;
            }
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_GALLERY);

        try {
            startActivity(mainIntent);
        } catch (ActivityNotFoundException e) {
            // fall back to viewing the media store images
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media")));
            } catch (ActivityNotFoundException e1) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                } catch (ActivityNotFoundException e2) {
                    Intent galleryIntent = new Intent(Intent.ACTION_VIEW);
                    galleryIntent.setType("image/*");
                    galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(galleryIntent);
                }
            }
        }
    }

    /**
     * Works out a number, then chooses a dialer. On Q and later the first listed ambulance number
     * replaces the default. A non-empty stored emergency contact then overrides either, and it
     * selects the regular dialer unless it is itself an emergency number.
     */
    private void openSOSApp(){
        // Default used whenever no better number is found.
        String number = "112";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the emergency number list needs READ_PHONE_STATE. Without it the
            // permission is requested and this method returns; onRequestPermissionsResult calls it
            // again once the permission is granted.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE},
                        EMERGENCY_REQUEST_CODE);
                return;
            }
            TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
            if (telephonyManager != null) {
                try {
                    // The map is keyed by subscription id, with each value listing that
                    // subscription's ambulance numbers.
                    Map<Integer, List<EmergencyNumber>> emergencyNumberListMap = telephonyManager.getEmergencyNumberList(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE);

                    // the first list of the map is used
                    List<EmergencyNumber> emergencyNumberList = (ArrayList<EmergencyNumber>) emergencyNumberListMap.values().toArray()[0];
                    // Takes the first number of that list, and a null or empty number reverts to
                    // the default.
                    number = emergencyNumberList.get(0).getNumber();
                    if ((number == null) || (number.length() <= 0)) {
                        number = "112";
                    }
                } catch (ConcurrentModificationException e){
                    // Device details are sent through Utils.sendEvent before falling back to the
                    // default.
                    Utils.sendEvent(this, "ConcurrentModificationException" + Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT);
                    number = "112";
                } catch (IndexOutOfBoundsException e) {
                    // no subscription or no ambulance number listed
                    number = "112";
                }
            }
        }

        // without an emergency contact, the emergency dialer is opened
        boolean openEmergencyDialer = true;
        String emergencyContactNumber = buttons.preferences.getString("emergency-contact", null);

        // A non-empty contact replaces the number and selects the regular dialer. It keeps the
        // emergency dialer if the telephony service recognises it as an emergency number (Q and
        // later) or if it equals 112 or 911. A null or empty contact keeps the earlier number and
        // the emergency dialer.
        if(emergencyContactNumber != null){
            if(emergencyContactNumber.length() > 0){
                number = emergencyContactNumber;
                openEmergencyDialer = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                    if(telephonyManager != null){
                        if(telephonyManager.isEmergencyNumber(number)){
                            openEmergencyDialer = true;
                        }
                    }
                }
                if(number.equals("112") || number.equals("911")){
                    openEmergencyDialer = true;
                }
            }
        }
        if(openEmergencyDialer){
            try{
                // Any exception from starting this action, not only ActivityNotFoundException,
                // falls back to ACTION_DIAL with the same number.
                Intent emergencyCallIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                emergencyCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                emergencyCallIntent.setData(Uri.parse("tel:" + number));
                startActivity(emergencyCallIntent);
            } catch(Exception ex) {
                // the native emergency dialer could not be opened, so the regular dialer is used
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + number));
                startActivity(dialIntent);
            }
        } else {
            // ACTION_DIAL only pre-fills the number for the user to call, so it needs no
            // CALL_PHONE permission.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + number));
            startActivity(dialIntent);
        }
    }

    /**
     * The empty body skips super, so Back never closes the home screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Every finish, including the self-restart in onResume, plays the reverse of the slide started
     * in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
