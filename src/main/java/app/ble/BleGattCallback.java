/*
 * Receives GATT events for the connection that BleManager.connect opens and runs the setup
 * sequence. On connect it stores the handle, resets the MTU and requests 247 bytes; service
 * discovery then starts from the MTU callback, or at once if the request is refused. A successful
 * discovery broadcasts a connected action. Incoming notifications are decoded to text and
 * broadcast, and each write completion releases the manager's writeBusy flag and pulls the next
 * queued write.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

/**
 * GATT callback for the connected BLE device.
 */
public final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Shared with BleManager: the callbacks write its gatt, mtu and writeBusy fields directly.
     */
    public final BleManager manager;

    public BleGattCallback(BleManager manager) {
        this.manager = manager;
    }

    public void broadcastMessage(byte[] value) {
        if (value == null) return;
        // The bytes are decoded with the platform default charset.
        String message = new String(value);
        Intent intent = new Intent("com.talterel.ppa.action.RECEIVE_MESSAGE_FROM_DEVICE");
        intent.putExtra("message", message);
        broadcast.BroadcastHub.getInstance(manager.context).sendBroadcast(intent);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            // Without connect permission the event is ignored entirely, including a disconnect.
            if (!manager.hasConnectPermission()) {
                return;
            }
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                manager.gatt = gatt;
                manager.mtu = 23; // reset to default for new connection
                if (!gatt.requestMtu(247)) {
                    // MTU request returned false — discover services now
                    gatt.discoverServices();
                }
                // Otherwise discovery deferred to onMtuChanged
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // BleManager.disconnect releases the handle, empties the write queue and
                // broadcasts the stop action.
                manager.disconnect();
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.mtu = mtu;
        }
        // Proceed with service discovery regardless of MTU negotiation result
        try {
            if (manager.hasConnectPermission()) {
                gatt.discoverServices();
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery broadcasts nothing, so listeners never get the connected action for
        // that attempt.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Connection ready — all GATT operations can proceed
            broadcast.BroadcastHub.getInstance(manager.context).sendBroadcast(new Intent("com.talterel.ppa.action.CONNECTED_ONE_DEVICE"));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        broadcastMessage(characteristic.getValue());
    }

    // API 33+ callback
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        broadcastMessage(value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write completed — process next item in the queue
        manager.writeBusy.set(false);
        // The flag is cleared first, whatever the status, because processWriteQueue returns at
        // once while writeBusy is set.
        manager.processWriteQueue();
    }
}
