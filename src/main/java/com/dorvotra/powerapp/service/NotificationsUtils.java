/*
 * Reports whether the user currently allows this app to post notifications, as read from the
 * system notification manager.
 */
package com.dorvotra.powerapp.service;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationsUtils {
    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
