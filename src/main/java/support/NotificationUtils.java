/*
 * Two lookups of the NOTIFICATION_SERVICE system service. getNotificationManager may return null,
 * and requireNotificationManager turns that null into an IllegalStateException for callers that
 * cannot go on without it.
 */
package support;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Access to the system notification manager.
 */
public final class NotificationUtils {

    /**
     * Static helpers only; no instances.
     */
    private NotificationUtils() {
    }

    /** The notification manager, or null when the system has none. */
    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification manager; throws IllegalStateException when the system has none. */
    public static NotificationManager requireNotificationManager(Context context) {
        NotificationManager manager = getNotificationManager(context);
        if (manager == null) {
            throw new IllegalStateException("NotificationManager is not available");
        }
        return manager;
    }
}
