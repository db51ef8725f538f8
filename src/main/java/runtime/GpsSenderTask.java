/*
 * Repeating NMEA sender. run checks that it is still the service's gpsSender, reads the last
 * location from BleManager and formats UTC time and date with BleManager's formats. It then writes
 * two ASCII sentences through sendData and posts itself again on senderHandler. Stopping works by
 * replacing or clearing gpsSender, which makes the next run return without posting again.
 */
package runtime;

import android.location.Location;

import com.talterel.ppa.service.GpsService;

import app.ble.BleManager;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Sends the current position to the connected device as NMEA sentences. Posted to the service's
 * sender handler; each run sends a $GNGGA and a $GNRMC line and posts itself again one second
 * later, for as long as it is the service's gpsSender.
 */
public final class GpsSenderTask implements Runnable {

    /** Interval between two sends. */
    private static final long SEND_INTERVAL_MILLIS = 1000L;

    /** The job of this task; the service uses 3, the NMEA sender. */
    public final int kind;
    public final GpsService service;

    public GpsSenderTask(int kind, GpsService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        // ACTION_STOP_GPS_SENDING clears gpsSender, so a run still pending stops here.
        if (service.gpsSender != this) return;
        BleManager ble = BleManager.getInstance();
        // Without a BleManager nothing is sent, but the task still posts itself again and retries
        // each second.
        if (ble != null) {
            // The last location any GPS broadcast delivered, or latitude/longitude zero before the
            // first one.
            Location location = ble.lastLocation != null ? ble.lastLocation : ble.zeroLocation;
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // Zero counts as north and east.
            char latDir = lat >= 0.0 ? 'N' : 'S';
            char lonDir = lon >= 0.0 ? 'E' : 'W';
            // One Date feeds both formats, so time and date come from the same instant.
            Date now = new Date();
            String utcTime = ble.timeFormat.format(now);
            String utcDate = ble.dateFormat.format(now);
            // The builders share one StringBuilder, so each sentence is sent before the next is
            // built. NMEA lines end with CR LF.
            String gga = ble.buildGgaSentence(utcTime, location, latDir, lonDir);
            ble.sendData((gga + "\r\n").getBytes(StandardCharsets.US_ASCII));
            String rmc = ble.buildRmcSentence(utcTime, lat, latDir, lon, lonDir, utcDate);
            ble.sendData((rmc + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        // A null senderHandler ends the loop here, even while this task is still gpsSender.
        if (service.senderHandler != null) {
            service.senderHandler.postDelayed(this, SEND_INTERVAL_MILLIS);
        }
    }
}
