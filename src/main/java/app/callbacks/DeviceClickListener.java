package app.callbacks;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;

import app.ble.BleManager;
import com.talterel.ppa.activity.MainActivity;

/**
 * Listener for handling click events on scanned devices.
 * <p>
 * This listener performs the following tasks:
 * - Saves the address of the selected device as the last connected device
 * - Stores this information persistently in the shared preferences
 * - Hides the device list in the UI
 * - Cancels the scan timer
 * - Initiates a connection to the selected device using {@link BleManager}
 */
public final class DeviceClickListener implements AdapterView.OnItemClickListener {

    // Reference to the main activity for access to UI components, preferences, and BLE logic
    public final MainActivity activity;

    /**
     * Constructor for DeviceClickListener.
     *
     * @param activity MainActivity instance
     */
    public DeviceClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * pos indexes activity.scannedDevices, so that list must match what the device list shows. The
     * address goes to the lastDeviceAddress field, which case 10 of ActivityRunnable reconnects
     * to, and to the preferences; apply() writes to disk in the background.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Save the address of the selected device as the last connected device
        String address = activity.lastDeviceAddress = activity.scannedDevices.get(pos).address;
        // Persistently store the address
        activity.settings.prefs.edit().putString("last_device_address", address).apply();
        // Hide the device list in the UI
        activity.deviceList.setVisibility(View.INVISIBLE);
        // Cancel the scan timer to prevent further scans
        CountDownTimer timer = activity.scanTimer;
        // scanTimer is null when no scan timer was started.
        if (timer != null) timer.cancel();
        // Update UI status text to "Connecting..."
        activity.updateStatusText(1);
        // Start connection to the selected device
        BleManager manager = BleManager.getInstance();
        if (manager != null) manager.connect(activity.lastDeviceAddress);
    }
}
