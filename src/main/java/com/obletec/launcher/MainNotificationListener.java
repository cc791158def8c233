package com.obletec.launcher;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Keeps the active notifications, which the home screen and the apps list read to mark buttons,
 * and announces each change with the "notifications_list_changed" broadcast.
 */
public class MainNotificationListener extends NotificationListenerService {
    private static StatusBarNotification[] notifications = null;

    public static StatusBarNotification[] getNotifications() {
        return notifications;
    }

    @Override
    public void onListenerConnected() {
        updateNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        updateNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        updateNotifications();
    }

    private void updateNotifications() {
        notifications = getActiveNotifications();
        sendBroadcast(new Intent("notifications_list_changed"));
    }
}
