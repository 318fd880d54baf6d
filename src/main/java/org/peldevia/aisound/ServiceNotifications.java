/*
 * Sets a notification builder to show its foreground-service notification immediately; the call
 * exists only from API 31.
 */
package org.peldevia.aisound;

import android.app.Notification;

/** Foreground notification settings that need API 31 or later. */
public abstract class ServiceNotifications {
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
