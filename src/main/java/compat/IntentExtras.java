/*
 * Thin wrappers over the Intent extra getters that take a class and over the GATT write that takes
 * a value, all added in API 33. Each one returns exactly what the platform method returns, so
 * callers on older versions must reach them only after a version check.
 */
package compat;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.location.Location;

import tracking.TrackingState;

/**
 * Typed calls that exist only from API 33 (Tiramisu); callers check the version first.
 */
public final class IntentExtras {

    private IntentExtras() {
    }

    /** The "extra_tracking_state" extra of a tracking-state broadcast, or null. */
    public static TrackingState getTrackingState(Intent intent) {
        // Also returns null when the extra holds an object of some class other than TrackingState.
        return intent.getSerializableExtra("extra_tracking_state", TrackingState.class);
    }

    /** The "extra_location" extra of a location broadcast, or null. */
    public static Location getLocation(Intent intent) {
        return intent.getParcelableExtra("extra_location", Location.class);
    }

    /**
     * Writes the value to the characteristic without response and returns the GATT status code
     * (BluetoothGatt.GATT_SUCCESS when the write was submitted).
     */
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(characteristic, value,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }
}
