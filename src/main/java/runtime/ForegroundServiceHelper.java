/*
 * Calls the three-argument Service.startForeground with a fixed notification id per service, so
 * each service's notification has its own slot and the type passed matches the service's work.
 */
package runtime;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Starts the services in the foreground with their foreground-service type (API 29+). The
 * manifest must declare the same type for each service.
 */
public final class ForegroundServiceHelper {

    /** Notification id of the BLE service. */
    public static final int BLE_NOTIFICATION_ID = 1;
    /** Notification id of the GPS service; its status updates reuse it. */
    public static final int GPS_NOTIFICATION_ID = 2;

    /**
     * Static helpers only; no instances.
     */
    private ForegroundServiceHelper() {
    }

    /** The BLE service in the foreground as a connected-device service. */
    public static void startBleForeground(Service service, Notification notification) {
        // The three-argument startForeground exists from API 29, so this must not run below it.
        service.startForeground(BLE_NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /** The GPS service in the foreground as a location service. */
    public static void startGpsForeground(Service service, Notification notification) {
        service.startForeground(GPS_NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
