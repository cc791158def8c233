/*
 * Runs Robolectric tests over the home screen and the screens it opens. setUp stores
 * "wizard-complete" and installs a third-party launcher activity labelled "Atlas" besides the
 * app's own entries, so MainActivity starts straight on the grid. Each test starts activities
 * through start and reads the intents they launched, in order, through nextStarted. tearDown
 * clears MainNotificationListener's static notifications field, so a notification posted in one
 * test cannot mark buttons in the next.
 */
package com.obletec.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.stubs.TelephonyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obletec.launcher.Host.find;
import static com.obletec.launcher.Host.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-9: the home screen, the screens it opens and the notification highlights.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo.getLabel() needs real glyphs
public class HomeTest {
    /**
     * The fake app's package; its launcher activity is ATLAS + ".MainActivity", and stored grid
     * actions take the form "package-class-0".
     */
    static final String ATLAS = "org.example.atlas";

    Application app;
    Preferences preferences;

    /** Installs a third-party app "Atlas" besides this app's own launcher entries. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences(app);
        // Without this flag, MainActivity starts the wizard first, as the wizard test shows, which
        // would put an extra intent ahead of the ones the other tests read.
        preferences.putBoolean("wizard-complete", true);
        ComponentName component = new ComponentName(ATLAS, ATLAS + ".MainActivity");
        // The label set here is the name the grid and the apps list show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = "Atlas";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        Host.installLauncherApps(app);
    }

    @After
    public void tearDown() {
        // A static field is not reset between tests on its own, so it is cleared here.
        ReflectionHelpers.setStaticField(MainNotificationListener.class, "notifications", null);
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    Intent nextStarted() {
        // Each call consumes the oldest started intent not yet read, and returns null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchWritesTheDefaultGridAndShowsItWithClockAndButtons() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals("sos", preferences.getString("action-0-0", null));
        assertEquals(app.getPackageName() + "-" + ClockActivity.class.getName() + "-0", preferences.getString("action-0-1", null));
        for (String text : new String[]{"SOS", "Alarms", "Photos", "Medicine", "Messages", "Phone", "Settings", "Apps"}) {
            assertNotNull(text, find(main.getWindow().getDecorView(), text));
        }
        assertNotNull(((ImageView) main.actionsButtons[0][0].getChildAt(0)).getDrawable());
        // Clears the clock text, sends TIME_TICK and idles the main looper so the broadcast is
        // handled; non-empty text then shows the tick refreshed the clock.
        main.clockTimeView.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.clockTimeView.getText().toString().isEmpty());
        assertFalse(main.clockDateView.getText().toString().isEmpty());
    }

    @Test
    public void tappingAnAppCellOpensTheApp() {
        tap(start(MainActivity.class, null), "Alarms");
        assertEquals(ClockActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tappingAnEmptyCellPicksAnAppAndTheGridRebuilds() {
        // With three columns, cell 0-2 has no stored action on first launch, so clicking it starts
        // the picker with row 0 and column 2.
        preferences.putInt("number-of-columns", 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().actionsButtons[0][2].performClick());
        Intent pick = nextStarted();
        assertEquals(0, pick.getIntExtra("row", -1));
        assertEquals(2, pick.getIntExtra("column", -1));
        // Main is paused and stopped while the picker runs. On restart it finishes and starts a
        // new instance, which the test then builds from that intent.
        controller.pause().stop();
        SettingsSelectAppsListActivity list = start(SettingsSelectAppsListActivity.class, pick);
        tap(list, "Atlas");
        assertTrue(list.isFinishing());
        assertEquals(ATLAS + "-" + ATLAS + ".MainActivity-0", preferences.getString("action-0-2", null));
        assertEquals("Atlas", preferences.getString("action-name-0-2", null));
        controller.restart().resume();
        assertTrue(controller.get().isFinishing());
        Intent restart = nextStarted();
        MainActivity rebuilt = start(MainActivity.class, restart);
        assertNotNull(find(rebuilt.getWindow().getDecorView(), "Atlas"));
    }

    @Test
    public void sosAsksForPhoneStateThenOpensTheEmergencyDialer() {
        TelephonyService.register("999");
        MainActivity main = start(MainActivity.class, null);
        tap(main, "SOS");
        assertEquals(MainActivity.EMERGENCY_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission result is delivered by hand after granting it, and that call is what
        // starts the dialer.
        main.onRequestPermissionsResult(MainActivity.EMERGENCY_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = nextStarted();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", dial.getAction());
        assertEquals("tel:999", dial.getDataString());

        // With no number registered, the dialer falls back to tel:112, and the granted permission
        // means no second request comes first.
        TelephonyService.register(null);
        tap(main, "SOS");
        assertEquals("tel:112", nextStarted().getDataString());
    }

    @Test
    public void photosOpensAGalleryApp() {
        tap(start(MainActivity.class, null), "Photos");
        Intent gallery = nextStarted();
        assertTrue(gallery.hasCategory(Intent.CATEGORY_APP_GALLERY));
    }

    @Test
    public void phoneCellWithoutThePhoneAppOffersItsStorePage() {
        tap(start(MainActivity.class, null), "Phone");
        Intent install = nextStarted();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        tap(start(InstallActivity.class, install), "Install the phone app");
        assertEquals("market://details?id=com.obletec.phone", nextStarted().getDataString());
    }

    @Test
    public void aPostedNotificationMarksItsAppAndTappingOpensIt() {
        preferences.putInt("number-of-columns", 3);
        preferences.putString("action-0-2", ATLAS + "-" + ATLAS + ".MainActivity-0");
        preferences.putString("action-name-0-2", "Atlas");
        // Lists this app's listener as enabled in secure settings, the value the system holds once
        // access has been granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MainNotificationListener.class).flattenToString());
        MainActivity main = start(MainActivity.class, null);
        assertFalse(main.actionsButtons[0][2].isActivated());

        Intent open = new Intent("org.example.atlas.OPEN");
        // The content intent carries its own action; the assertion below shows that tapping the
        // marked cell sends it rather than launching the app by component.
        Notification notification = new Notification.Builder(app, "news").setSmallIcon(R.drawable.ic_pill)
                .setContentIntent(PendingIntent.getActivity(app, 0, open, 0)).build();
        MainNotificationListener listener = Robolectric.setupService(MainNotificationListener.class);
        listener.onListenerConnected();
        shadowOf(listener).addActiveNotification(ATLAS, 1, notification);
        // The active notification is added first and then reported as posted; idling the main
        // looper lets the resulting update reach the grid.
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.actionsButtons[0][2].isActivated());
        tap(main, "Atlas");
        assertEquals("org.example.atlas.OPEN", nextStarted().getAction());
        AppsListActivity apps = start(AppsListActivity.class, null);
        // The apps list row, the label's parent, is marked too.
        assertTrue(((View) find(apps.getWindow().getDecorView(), "Atlas").getParent()).isActivated());
    }

    @Test
    public void appsListMarksEachOwnAppByItsNotificationId() {
        MainNotificationListener listener = Robolectric.setupService(MainNotificationListener.class);
        // The app's own notifications are told apart only by id, which must map to the Alarms and
        // Medicine rows.
        for (int id : new int[]{MainActivity.ALARM_NOTIFICATION_ID, MainActivity.MEDICINE_NOTIFICATION_ID}) {
            shadowOf(listener).addActiveNotification(app.getPackageName(), id, new Notification.Builder(app, "alarm_channel").setSmallIcon(R.drawable.ic_pill).build());
        }
        // Connecting after the notifications were added, with no onNotificationPosted call, shows
        // that notifications already active at connect time are picked up.
        listener.onListenerConnected();
        AppsListActivity apps = start(AppsListActivity.class, null);
        assertTrue(((View) find(apps.getWindow().getDecorView(), "Alarms").getParent()).isActivated());
        assertTrue(((View) find(apps.getWindow().getDecorView(), "Medicine").getParent()).isActivated());
    }

    @Test
    public void wizardShowsUntilCompleteAndOpensNotificationAccess() {
        preferences.putBoolean("wizard-complete", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent wizardIntent = nextStarted();
        assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
        WizardActivity wizard = start(WizardActivity.class, wizardIntent);
        tap(wizard, app.getString(R.string.wizard_notifications_access));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());
        tap(wizard, app.getString(R.string.wizard_done));
        assertTrue(wizard.isFinishing());
        assertTrue(preferences.getBoolean("wizard-complete", false));
        // A further pause and resume starts nothing, now that the flag is stored.
        controller.pause().resume();
        assertNull(nextStarted());
    }

    @Test
    public void appsListShowsAppsSortedAndOpensThem() {
        tap(start(MainActivity.class, null), "Apps");
        AppsListActivity apps = start(AppsListActivity.class, nextStarted());
        // Child 1 of each row is its label; the rows are sorted by name, so Alarms comes before
        // Atlas, and five entries are listed in total.
        assertEquals("Alarms", ((TextView) apps.buttons.listItems.get(0).getChildAt(1)).getText().toString());
        assertEquals("Atlas", ((TextView) apps.buttons.listItems.get(1).getChildAt(1)).getText().toString());
        assertEquals(5, apps.getListLength());
        tap(apps, "Atlas");
        assertEquals(ATLAS + ".MainActivity", nextStarted().getComponent().getClassName());
    }
}
