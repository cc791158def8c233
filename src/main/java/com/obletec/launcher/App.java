package com.obletec.launcher;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

public class App {
    public String packageName;
    public String activityName;
    public String name;
    public int userProfileIndex = 0;
    public Drawable icon = null;
    public PendingIntent notificationIntent = null;
    /**
     * A LauncherActivityInfo on O and later, a ResolveInfo before; null when nothing resolved.
     */
    public Object info = null;
}
