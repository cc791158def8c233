/*
 * Drives the settings screens through real taps and checks what they store and start. setUp marks
 * the wizard complete and installs the launcher apps before any screen starts. nextStarted pops
 * one intent from the application's queue of started activities, so each call consumes it and the
 * next call sees the following one. Tests chain screens by passing that intent on to start, and
 * pause and resume an earlier controller to see how it reacts to a setting changed meanwhile.
 */
package com.obletec.launcher;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obletec.stubs.TelephonyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.obletec.launcher.HomeTest.start;
import static com.obletec.launcher.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10-15: the settings list and the screens it opens. The screen is tall enough to show every
 * settings item on one page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsTest {
    Application app;
    Preferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Writes go straight to the same store the screens read, so they must happen before a
        // screen is built.
        preferences = new Preferences(app);
        preferences.putBoolean("wizard-complete", true);
        Host.installLauncherApps(app);
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsListOpensEachSettingsScreen() {
        tap(start(MainActivity.class, null), "Settings");
        SettingsActivity settings = start(SettingsActivity.class, nextStarted());
        String[] items = {"Select apps", "Rows", "Columns", "Text size", "Emergency contact"};
        Class<?>[] screens = {SettingsSelectAppsActivity.class, SettingsRowsColumnsActivity.class, SettingsRowsColumnsActivity.class,
                SettingsTextSizeActivity.class, SettingsEmergencyContactActivity.class};
        for (int i = 0; i < items.length; i++) {
            tap(settings, items[i]);
            Intent intent = nextStarted();
            // Items open screens by index: Rows and Columns share one activity.
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i == 1 || i == 2) {
                // They differ only by the boolean "type": false for Rows (i 1), true for Columns
                // (i 2). The default i != 2 is the opposite of the expected value, so a missing
                // extra fails: for i 1 the default is true against the expected false.
                assertEquals(i == 2, intent.getBooleanExtra("type", i != 2));
            }
        }
    }

    @Test
    public void selectAppsStoresThePickForTheTappedCell() {
        start(MainActivity.class, null);
        // Kept as a controller so the grid can be paused while the pick list runs and resumed
        // afterwards.
        ActivityController<SettingsSelectAppsActivity> grid = Robolectric.buildActivity(SettingsSelectAppsActivity.class).setup();
        tap(grid.get(), "Phone");
        Intent pick = nextStarted();
        grid.pause();
        tap(start(SettingsSelectAppsListActivity.class, pick), "SOS");
        // The pick is stored under two keys for the tapped cell, one for the action and one for
        // its display name.
        assertEquals(app.getPackageName() + "-sos-0", preferences.getString("action-2-1", null));
        assertEquals("SOS", preferences.getString("action-name-2-1", null));
        grid.resume();
        // On resume after the change, the grid finishes itself.
        assertTrue(grid.get().isFinishing());
    }

    @Test
    public void rowsSettingGivesTheHomeGridItsSize() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Paused as when another screen covers it; the resume below must notice the new row count.
        main.pause();
        Intent intent = new Intent(app, SettingsRowsColumnsActivity.class).putExtra("type", false);
        tap(start(SettingsRowsColumnsActivity.class, intent), "4");
        assertEquals(4, preferences.getInt("number-of-rows", 0));
        main.resume();
        assertTrue(main.get().isFinishing());
        // MainActivity restarts itself through the intent it starts, and the new one has 4 action
        // buttons, one per row.
        assertEquals(4, start(MainActivity.class, nextStarted()).actionsButtons.length);
    }

    @Test
    public void textSizeSettingRebuildsScreensWithTheNewSize() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Text size 1 before any change; Large stores 2.
        assertEquals(1, settings.get().buttons.textSize);
        settings.pause();
        tap(start(SettingsTextSizeActivity.class, null), "Large");
        assertEquals(2, preferences.getInt("text-size", 0));
        settings.resume();
        // Drains main-looper work posted on resume before the new size is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, settings.get().buttons.textSize);
    }

    @Test
    public void emergencyContactIsEditedSavedAndDialledBySos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyService.register(null);
        // With the permission granted and no number from the telephony stub, the field shows a
        // fallback; once the stub registers a number, that number is shown instead.
        assertEquals("112", start(SettingsEmergencyContactActivity.class, null).numberEditText.getText().toString());
        TelephonyService.register("999");
        SettingsEmergencyContactActivity contact = start(SettingsEmergencyContactActivity.class, null);
        assertEquals("999", contact.numberEditText.getText().toString());
        contact.numberEditText.setText("5551234");
        tap(contact, "Save");
        assertTrue(contact.isFinishing());
        assertEquals("5551234", preferences.getString("emergency-contact", null));

        tap(start(MainActivity.class, null), "SOS");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // SOS on the home screen dials the saved contact with ACTION_DIAL and a tel: URI built
        // from it.
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void buyingWithoutAStoreTellsTheUserAndLeavesTheFullVersionOff() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        tap(settings, "Buy the full version");
        // No store service exists in the test, so the purchase fails with a toast, the flag stays
        // off, billing stays inactive and the buy item stays visible.
        assertEquals(app.getString(R.string.error_connecting_to_play_store), ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("has-full-version", false));
        assertFalse(settings.inAppBilling.active);
        assertTrue(Host.find(settings.getWindow().getDecorView(), "Buy the full version") != null);
    }
}
