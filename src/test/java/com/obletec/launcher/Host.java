/*
 * Test helper that stands in for the device and for a person's finger. installLauncherApps copies
 * every activity the package manager resolves for the main launcher intent into Robolectric's
 * LauncherApps, so it must run before a screen that lists apps is built. find and tap share one
 * depth-first search from a root view that skips hidden subtrees and matches exact text. tap then
 * climbs to the first ancestor with a click listener, clicks it and drains the main looper so the
 * test sees the effect.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets up what Android itself provides to the app (the installed launcher activities, which
 * Robolectric's LauncherApps lists only when it is given them), and taps the screen as a person.
 */
public class Host {
    public static void installLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // LauncherActivityInfo is built reflectively from the context and an internal record
            // that wraps the resolved activity with the current user; the second record argument
            // is passed as null.
            LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(LauncherActivityInfoInternal.class,
                            new LauncherActivityInfoInternal(resolveInfo.activityInfo, null, Process.myUserHandle())));
            // Registered under the same process user that the info carries, so lookups for the
            // current user return it.
            shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), info);
        }
    }

    /** The shown view whose text is text, or null. */
    public static TextView find(View view, String text) {
        return (TextView) find(view, text, false);
    }

    /** Taps the view that shows text, or its nearest parent that takes taps. */
    public static void tap(Activity activity, String text) {
        // Searching from the decor view covers the whole window, not only the content view.
        View view = find(activity.getWindow().getDecorView(), text, true);
        // The searched text is the failure message, so a failed lookup names the missing label.
        assertNotNull(text, view);
        // performClick returns true only when a click listener ran, so a view that matched but did
        // nothing fails here.
        assertTrue(view.performClick());
        // Runs work the click posted to the main looper, such as starting activities, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Children are searched in index order and the first hit wins, so with two equal labels the
     * earlier one in tree order is returned.
     */
    private static View find(View view, String text, boolean tappable) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the full text exactly and case-sensitively.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Walks up while the parent is a View and stops at the root. With tappable false the
            // first pass returns the matched view itself.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (!tappable || v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        // A matched text view with no clickable ancestor falls through here; a plain TextView has
        // no children, so it yields null and the search goes on with its siblings.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, tappable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
