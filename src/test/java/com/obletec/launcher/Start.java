/*
 * Builds one screen as a device would and dumps it for a person to see. Stub SMS and contacts
 * providers are registered under their authorities and launcher apps are installed before the
 * activity starts, so the screen loads real-looking data. The "start" system property picks the
 * activity and also names the output file. After setup the decor view is drawn into a bitmap, its
 * visible texts are printed in tree order and the image is written as PNG.
 */
package com.obletec.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.messages.MessagesActivity;
import com.obletec.stubs.ContactsProvider;
import com.obletec.stubs.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: `mvn -q test -Dtest=Start` starts the home screen as Android
 * would, and with -Dstart=messages the messages app. It prints the texts that the screen shows
 * and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Host.installLauncherApps(application);
        // Any value other than "messages" starts the home screen, but the value still names the
        // file: -Dstart=foo writes target/start-foo.png.
        String name = System.getProperty("start", "launcher");
        Class<? extends Activity> activityClass = MainActivity.class;
        if (name.equals("messages")) {
            // What a user grants when the app asks to become the SMS app.
            ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, application.getPackageName(), Process.myUserHandle());
            // Being the default SMS package and holding these permissions lets the messages screen
            // read and send at setup.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(application.getPackageName());
            shadowOf(application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
            activityClass = MessagesActivity.class;
        }
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activityClass.getSimpleName() + ":");
        printTexts(screen);
        // The size comes from the layout that setup produced; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The directory is relative to the working directory; the mkdirs result is ignored because
        // the stream below fails anyway if it cannot be created.
        new File("target").mkdirs();
        String path = "target/start-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Written: " + path);
    }

    /**
     * Uses the same pruning as Host.find: hidden subtrees print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are skipped, and line breaks become " / " so each text prints on one
            // line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
