/*
 * Thin wrappers over framework calls that exist from API 26 on: a low-importance channel, a
 * builder bound to a channel, and starting a foreground service, with no version checks.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Notification and foreground-service calls of API 26 and newer.
 */
public final class NotificationHelper {
    /**
     * Nothing needs setting up on API 26 and newer.
     */
    public static void initialize() {
    }

    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * A service started this way must call startForeground soon, or the system stops it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
