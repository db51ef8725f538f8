/*
 * Builds the app's two notification channels, and a builder tied to the service channel, with the
 * API 26 constructors that take a channel id. A channel built here has no effect until it is
 * passed to NotificationManager.createNotificationChannel, and notifications must be posted with
 * one of these ids to land in it.
 */
package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The two notification channels (API 26+): one for the BLE service, one for GPS tracking.
 */
public final class NotificationChannels {

    /** Channel of the BLE service's foreground notification. */
    public static final String SERVICE_CHANNEL_ID = "ble_service_channel";
    /** Channel of the GPS service's foreground and status notifications. */
    public static final String TRACKING_CHANNEL_ID = "gps_tracking_channel";

    private NotificationChannels() {
    }

    /** The BLE service channel, low importance (no sound), with the given visible name. */
    public static NotificationChannel createServiceChannel(String name) {
        return new NotificationChannel(SERVICE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** The GPS tracking channel, low importance (no sound), with the given visible name. */
    public static NotificationChannel createTrackingChannel(String name) {
        return new NotificationChannel(TRACKING_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** A notification builder on the BLE service channel. */
    public static Notification.Builder createBuilder(Context context) {
        // This builder always uses the service channel, never the tracking one.
        return new Notification.Builder(context, SERVICE_CHANNEL_ID);
    }
}
