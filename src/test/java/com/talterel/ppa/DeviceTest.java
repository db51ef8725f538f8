/*
 * Robolectric tests of the device flow on the main screen. Scanning lists only Prazi devices, and
 * tapping one saves it and connects to it. A chosen preset survives connecting, and an empty scan
 * opens the Prazi screen after 8 seconds. A dropped link reconnects after 2 seconds, forget mode
 * clears the saved device, and message "61" plays a beep. Each test starts from reset statics with
 * Bluetooth and location on, drives the UI with clicks, and moves the clock with TestSupport
 * helpers.
 */
package com.talterel.ppa;

import static com.talterel.ppa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;

import app.ble.BleManager;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.Prazi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner provides the shadows for Bluetooth, location and sound used below.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private MainActivity main;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        // Statics from a previous test would leak into this one, so they are reset first.
        MainScreenTest.resetStatics();
        adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    private void advertise(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each call queues one scan result with RSSI -50 and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void connectPressed() throws Exception {
        main.findViewById(R.id.btnToggleVisibility).performClick();
        // Waits up to five seconds for an empty task submitted after the click, then idles the
        // main looper so results posted back are delivered.
        main.scheduler.submit(() -> {}).get(5, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void scanListsPraziAndTapConnectsAndRemembers() throws Exception {
        main = startMain().get();
        advance(1000);
        advertise("Prazi-7", "AA:BB:CC:DD:EE:07");
        advertise("Headset", "AA:BB:CC:DD:EE:08");
        connectPressed();
        // Of the two advertisers only Prazi-7 is listed; the headset is filtered out.
        assertEquals(1, main.deviceList.getCount());
        assertTrue(texts(main.deviceList).contains("Prazi-7"));
        main.deviceList.performItemClick(main.deviceList.getChildAt(0), 0, 0);
        idle();
        // The tap stores the address and opens a GATT connection to that device.
        assertEquals("AA:BB:CC:DD:EE:07", prefs().getString("last_device_address", null));
        BluetoothGatt gatt = BleManager.getInstance().gatt;
        assertEquals("AA:BB:CC:DD:EE:07", gatt.getDevice().getAddress());
        assertEquals("---", main.statusText.getText().toString());
    }

    @Test
    public void connectKeepsTheChosenPreset() throws Exception {
        main = startMain().get();
        advance(1000);
        main.labelSpinner.setSelection(2);
        idle();
        connectPressed();
        // Spinner position 2 must still show a loop count of 240 after connecting.
        assertEquals("240", main.loopCountText.getText().toString());
    }

    @Test
    public void noDeviceIn8sOpensPraziWhoseButtonsWork() throws Exception {
        main = startMain().get();
        advance(1000);
        connectPressed();
        // Eight seconds without a result give the camera-not-found text and start the Prazi
        // screen.
        advance(8000);
        assertEquals(main.getString(R.string.error_camera_not_found), main.deviceNameText.getText().toString());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Prazi.class.getName(), started.getComponent().getClassName());
        Prazi prazi = Robolectric.buildActivity(Prazi.class, started).setup().get();
        // One button opens a link through ACTION_VIEW; the other closes the screen.
        prazi.findViewById(R.id.btn_talterel).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(prazi).getNextStartedActivity().getAction());
        prazi.findViewById(R.id.btn_homepage).performClick();
        assertTrue(prazi.isFinishing());
    }

    @Test
    public void dropReconnectsAfter2s() throws Exception {
        main = ShootingTest.startConnected(Collections.synchronizedList(new ArrayList<>()));
        BluetoothGatt gatt = BleManager.getInstance().gatt;
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(main.deviceConnected);
        assertEquals(main.getString(R.string.device_disconnected), main.deviceNameText.getText().toString());
        // At 1.9 seconds there is still no GATT; by 2.1 seconds a new one exists, not the dropped
        // one.
        advance(1900);
        assertNull(BleManager.getInstance().gatt);
        advance(200);
        assertNotNull(BleManager.getInstance().gatt);
        assertNotSame(gatt, BleManager.getInstance().gatt);
    }

    @Test
    public void forgetModeClearsTheDevice() throws Exception {
        main = ShootingTest.startConnected(Collections.synchronizedList(new ArrayList<>()));
        // The header toggle switches the connect button into forget mode.
        main.findViewById(R.id.btnToggleHeader).performClick();
        connectPressed();
        assertEquals("", prefs().getString("last_device_address", null));
        assertEquals(main.getString(R.string.no_device), main.deviceNameText.getText().toString());
        // Three seconds later no reconnect has happened.
        advance(3000);
        assertNull(BleManager.getInstance().gatt);
    }

    @Test
    public void message61Beeps() {
        main = ShootingTest.startConnected(Collections.synchronizedList(new ArrayList<>()));
        BluetoothGatt gatt = BleManager.getInstance().gatt;
        // Only message "61" beeps; "62" plays nothing.
        BleManager.getInstance().gattCallback.onCharacteristicChanged(gatt, null, "62".getBytes());
        idle();
        assertFalse(shadowOf(MainActivity.soundPool).wasResourcePlayed(R.raw.snd_beep));
        BleManager.getInstance().gattCallback.onCharacteristicChanged(gatt, null, "61".getBytes());
        idle();
        assertEquals(1, shadowOf(MainActivity.soundPool).getResourcePlaybacks(R.raw.snd_beep).size());
    }
}
