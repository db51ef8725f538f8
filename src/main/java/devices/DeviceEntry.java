package devices;

/**
 * One BLE device found by a scan, as listed in the main screen's device list.
 */
public final class DeviceEntry {
    /** Advertised device name. */
    public String name;
    /** MAC address, used to connect and to remember the device. */
    public String address;
}
