/*
 * Static helpers the screens share: listing launchable apps, loading and caching their icons,
 * opening an app or its notification intent, comparing a grid against the stored one, and small
 * helpers for time text, contact names and the soft keyboard. On Android O and later apps come
 * from LauncherApps for each user profile, before that from PackageManager. The object kept in
 * App.info decides how loadIcon fetches the icon later. Icons are cached in App.icon, filled
 * either by a background thread or on demand by loadAppIcon.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {

    /**
     * Every launchable activity of every user profile, with its label as name.
     */
    public static ArrayList<App> getAppsList(Context context, Preferences preferences) {
        ArrayList<App> apps = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            // userProfileIndex is a position in this list; openRegularApp looks the profile up by
            // the same position.
            List<UserHandle> profiles = launcherApps.getProfiles();
            for (int i = 0; i < profiles.size(); i++) {
                // A null package asks for the launchable activities of all packages in that
                // profile.
                for (LauncherActivityInfo info : launcherApps.getActivityList(null, profiles.get(i))) {
                    App app = new App();
                    app.packageName = info.getComponentName().getPackageName();
                    app.activityName = info.getComponentName().getClassName();
                    app.name = info.getLabel().toString();
                    app.userProfileIndex = i;
                    app.info = info;
                    apps.add(app);
                }
            }
        } else {
            // Before O only the current user's apps are listed, and userProfileIndex keeps its 0
            // default.
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                App app = new App();
                app.packageName = info.activityInfo.packageName;
                app.activityName = info.activityInfo.name;
                app.name = info.loadLabel(packageManager).toString();
                app.info = info;
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Picks the source by the type of app.info; getBadgedIcon adds the work-profile badge where
     * one applies, and 0 asks for the default density. Without info the icon is looked up by
     * component, and null comes back when the activity is not found.
     */
    private static Drawable loadIcon(App app, PackageManager packageManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && app.info instanceof LauncherActivityInfo) {
            return ((LauncherActivityInfo) app.info).getBadgedIcon(0);
        }
        if (app.info instanceof ResolveInfo) {
            return ((ResolveInfo) app.info).loadIcon(packageManager);
        }
        try {
            return packageManager.getActivityIcon(new ComponentName(app.packageName, app.activityName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Collects the apps without an icon first, so no thread is started when all are loaded.
     */
    public static void loadIconsInBackground(Activity activity, ArrayList<App> apps) {
        final ArrayList<App> toLoad = new ArrayList<>();
        for (App app : apps) {
            if (app.icon == null) {
                toLoad.add(app);
            }
        }
        if (toLoad.isEmpty()) {
            return;
        }
        final PackageManager packageManager = activity.getPackageManager();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (App app : toLoad) {
                    // Checked again because loadAppIcon may have filled the icon since the list
                    // was made; the thread only sets app.icon and touches no view.
                    if (app.icon == null) {
                        app.icon = loadIcon(app, packageManager);
                    }
                }
            }
        }).start();
    }

    /**
     * Flattens the grid, skipping empty cells, which are null.
     */
    public static void loadIconsInBackground(Activity activity, App[][] apps) {
        ArrayList<App> list = new ArrayList<>();
        for (App[] row : apps) {
            for (App app : row) {
                if (app != null) {
                    list.add(app);
                }
            }
        }
        loadIconsInBackground(activity, list);
    }

    /**
     * Loads the icon on the calling thread when it is not cached yet, and caches it for later.
     */
    public static void loadAppIcon(Activity activity, App app, ImageView imageView, PackageManager packageManager) {
        if (app.icon == null) {
            app.icon = loadIcon(app, packageManager);
        }
        imageView.setImageDrawable(app.icon);
    }

    /**
     * Sends the app's pending notification intent when there is one, else starts the app in its
     * user profile.
     */
    public static void openRegularApp(Context context, App app) {
        // A cancelled notification intent is cleared and the app is started the normal way below.
        if (app.notificationIntent != null) {
            try {
                app.notificationIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                app.notificationIntent = null;
            }
        }
        ComponentName component = new ComponentName(app.packageName, app.activityName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            // Apps in other profiles are started through LauncherApps; an app in the current
            // profile falls through to a normal intent.
            UserHandle user = launcherApps.getProfiles().get(app.userProfileIndex);
            if (!user.equals(Process.myUserHandle())) {
                launcherApps.startMainActivity(component, user, null, null);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        // NEW_TASK allows starting from a non-Activity context, and RESET_TASK_IF_NEEDED brings
        // back an app's existing task, as a launcher does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * True when the stored grid size or any stored action differs from actions.
     */
    public static boolean checkAppGridChanged(String[][] actions, Preferences preferences) {
        // The defaults match the ones Buttons uses. Example: a 3 by 2 grid is checked against keys
        // action-0-0 through action-2-1, and a missing key counts as "none".
        if (actions.length != preferences.getInt("number-of-rows", 3)) {
            return true;
        }
        int columns = preferences.getInt("number-of-columns", 2);
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].length != columns) {
                return true;
            }
            for (int j = 0; j < actions[i].length; j++) {
                // Every cell of actions must be non-null, since equals is called on it.
                if (!actions[i][j].equals(preferences.getString("action-" + i + "-" + j, "none"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it is not
            // installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The built-in drawable of a built-in action, or null for an app.
     */
    public static Drawable getIcon(Context context, Resources resources, String action) {
        int id = 0;
        // The SOS icon matches either the plain "sos" action or the package name followed by
        // "-sos-0".
        if (action.equals("sos") || action.equals(context.getPackageName() + "-sos-0")) {
            id = R.drawable.ic_medical_services_white_24dp;
        } else if (action.equals("photos")) {
            id = R.drawable.ic_baseline_photo_24;
        }
        if (id == 0) {
            return null;
        }
        // id stays 0 for any other action, which is taken to be an app.
        return ResourcesCompat.getDrawable(resources, id, context.getTheme());
    }

    public static String getShortTime(Context context, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; the date part is today's, and the format shows only the
        // time.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public static String getShortDateAndTime(Context context, long millis) {
        Date date = new Date(millis);
        // Both parts use the user's date format and 12 or 24 hour setting.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getContactNameOfPhoneNumber(Context context, String number) {
        // PhoneLookup matches the number the way the contacts provider compares numbers, not by
        // exact text.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // null when the query cannot run or no contact matches.
        if (cursor == null) {
            return null;
        }
        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    public static void closeKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard once the view is in its window, so it works from onCreate too.
     */
    public static void openKeyboard(Context context, final View view) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput acts on the focused view, so focus is requested before the post.
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Records an analytics event in the Android log.
     */
    public static void sendEvent(Context context, String event) {
        Log.i("Event", event);
    }
}
