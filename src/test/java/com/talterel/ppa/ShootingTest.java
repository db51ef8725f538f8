/*
 * Drives MainActivity against a simulated connected remote and checks what Play, Stop, the focus
 * and shoot buttons and the shutter controls do, both by the exact lines written to the remote and
 * by the numbers on screen. startConnected builds the link again for every test. written is the
 * only way a test reads what was sent, and each call empties the list, so every assertion sees
 * only the writes since the previous call. Time moves only through advance and written, so every
 * countdown is checked at exact simulated moments.
 */
package com.talterel.ppa;

import static com.talterel.ppa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.ble.BleManager;
import com.talterel.ppa.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShootingTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private MainActivity main;
    private List<String> sent;

    /** Bluetooth on, MainActivity started with the remembered device, which then connects. */
    static MainActivity startConnected(List<String> sent) {
        // Runs first, so no static state from an earlier test is still in place when MainActivity
        // starts.
        MainScreenTest.resetStatics();
        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        prefs().edit().putString("last_device_address", ADDRESS).apply();
        MainActivity main = startMain().get();
        // One simulated second lets the app start connecting to the remembered device, so
        // BleManager's gatt is set by the time it is read below.
        advance(1000);
        BluetoothGatt gatt = BleManager.getInstance().gatt;
        // These are the service and write-without-response characteristic the app looks for. The
        // setValue override records each value as text at the moment the app sets it.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                sent.add(new String(value));
                return super.setValue(value);
            }
        });
        // The service is only made discoverable, so it is the app's own discovery after the
        // connection that finds it.
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection runs the app's connect callback, and idle lets what that
        // callback posts finish.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return main;
    }

    /** Runs the main looper on by ms, then lets the write thread finish; returns what reached the device. */
    static List<String> written(List<String> sent, long ms) throws Exception {
        advance(ms);
        // A no-op task is posted behind everything already queued on the write handler. Once it
        // completes, every write queued before it has reached setValue. The get gives up after
        // five seconds rather than hang.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        BleManager.getInstance().writeHandler.post(done);
        done.get(5, TimeUnit.SECONDS);
        // The list is copied and then cleared, so the next call returns only later writes.
        List<String> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    private static List<String> pio(String... codes) {
        List<String> out = new ArrayList<>();
        // Each expected write is an AT+PIO command with that code, ended by CR LF; for example,
        // pio("30") gives "AT+PIO30\r\n".
        for (String code : codes) out.add("AT+PIO" + code + "\r\n");
        return out;
    }

    private String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at (5,5) in the view's own coordinates, with its down time equal to its
        // event time, and idle runs what the handler posted.
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        idle();
    }

    @Before
    public void connect() throws Exception {
        // The list is synchronized because setValue runs on the app's write thread while the test
        // reads and clears the list on its own thread.
        sent = Collections.synchronizedList(new ArrayList<>());
        main = startConnected(sent);
        assertTrue(main.deviceConnected);
        // This drains whatever the app wrote while connecting, so every test starts from an empty
        // list.
        written(sent, 0);
    }

    @Test
    public void delayCountsDownThenOneShotEndsRun() throws Exception {
        click(R.id.btnPlay);
        // After Play the delay starts at 9 and reads 6 three seconds later, with nothing written
        // yet. The shot comes within the next 6.1 seconds, that is by 9.1 s in all, as four codes
        // in this order; then the delay shows 0 and the run is over.
        assertEquals("9", text(main.dlTimeText));
        advance(3000);
        assertEquals("6", text(main.dlTimeText));
        assertEquals(List.of(), written(sent, 0));
        assertEquals(pio("30", "21", "20", "31"), written(sent, 6100));
        assertEquals("0", text(main.dlTimeText));
        assertFalse(main.countdownRunning);
    }

    @Test
    public void loopsCountUpWithSpacingThenGoto() throws Exception {
        // Selections 1 and 3 set the program label and the goto target, and the cycle count is
        // then typed as 2 into the input field.
        main.labelSpinner.setSelection(1);
        main.goToSpinner.setSelection(3);
        idle();
        click(R.id.mainCyclesValue);
        main.inputField.setText("2");
        main.inputField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The test waits on the scheduler so that the work it queued for the new count is done
        // before Play.
        main.scheduler.submit(() -> {}).get(5, TimeUnit.SECONDS);
        idle();
        click(R.id.btnPlay);
        // The first cycle shoots within 100 ms of Play. Ten seconds later the spacing reads 11 and
        // it is still cycle 1. The second shot falls within the next 20 s, and one second after it
        // the opening pair of a further shot, with the counter back at 1, shows that the run goes
        // on rather than ending.
        assertEquals("1", text(main.loopCountText));
        assertEquals(pio("30", "21", "20", "31"), written(sent, 100));
        advance(10000);
        assertEquals("11", text(main.spTimeText));
        assertEquals("1", text(main.loopCountText));
        assertEquals(pio("30", "21", "20", "31"), written(sent, 20000));
        assertEquals("2", text(main.loopCountText));
        assertEquals(pio("30", "21"), written(sent, 1000));
        assertEquals("1", text(main.loopCountText));
        assertTrue(main.countdownRunning);
    }

    @Test
    public void exposureProgramAndStop() throws Exception {
        // Selection 2 sets the exposure program. Play then opens the exposure at once and marks
        // the shoot button active.
        main.labelSpinner.setSelection(2);
        idle();
        click(R.id.btnPlay);
        assertEquals(pio("30", "21"), written(sent, 100));
        assertEquals(R.drawable.btn_preview_selector_active, shadowOf(main.btnShoot.getBackground()).getCreatedFromResId());
        advance(5000);
        assertEquals("6", text(main.exTimeText));
        // Stop closes the exposure with the other two codes and restores the button. It sets the
        // three displays to 240, 35 and 30 and ends the countdown. A further simulated minute
        // brings no writes, so no timer outlived Stop.
        click(R.id.btnStop);
        assertEquals(pio("20", "31"), written(sent, 100));
        assertEquals(R.drawable.btn_preview_selector, shadowOf(main.btnShoot.getBackground()).getCreatedFromResId());
        assertEquals("240", text(main.loopCountText));
        assertEquals("35", text(main.spTimeText));
        assertEquals("30", text(main.exTimeText));
        assertFalse(main.countdownRunning);
        assertEquals(List.of(), written(sent, 60000));
    }

    @Test
    public void focusFollowsTheFinger() throws Exception {
        // Pressing the focus button writes code 30 and lifting the finger writes 31, each at once
        // with no time passing.
        touch(R.id.deferButton, MotionEvent.ACTION_DOWN);
        assertEquals(pio("30"), written(sent, 0));
        touch(R.id.deferButton, MotionEvent.ACTION_UP);
        assertEquals(pio("31"), written(sent, 0));
    }

    @Test
    public void shutterTextFollowsIndexAndNdStops() {
        // Two steps up show 2. With EV on and ND selection 3 the shown time becomes 16, eight
        // times as long. Five steps down then show 1, which reads 1/8 without ND, again a factor
        // of eight. Thirty more steps down go past the shortest time and stay at 1/4000.
        click(R.id.btnShutterPlus);
        click(R.id.btnShutterPlus);
        assertEquals("2", main.shutterSpeedEdit.getText().toString());
        click(R.id.btnEvToggle);
        main.ndSpinner.setSelection(3);
        idle();
        assertEquals("16", main.shutterSpeedEdit.getText().toString());
        for (int i = 0; i < 5; i++) click(R.id.btnShutterMinus);
        assertEquals("1", main.shutterSpeedEdit.getText().toString());
        click(R.id.btnEvToggle);
        assertEquals("1/8", main.shutterSpeedEdit.getText().toString());
        for (int i = 0; i < 30; i++) click(R.id.btnShutterMinus);
        assertEquals("1/4000", main.shutterSpeedEdit.getText().toString());
    }

    @Test
    public void timedExposureWithNdEndsByItself() throws Exception {
        // One step up, EV on and ND selection 2 make a single tap give a 4-second exposure. The
        // opening pair comes at once, nothing follows over the next 3 s, and the closing pair
        // comes within the following second, after which the exposure lock is off.
        click(R.id.btnShutterPlus);
        click(R.id.btnEvToggle);
        main.ndSpinner.setSelection(2);
        idle();
        touch(R.id.shootButton, MotionEvent.ACTION_DOWN);
        touch(R.id.shootButton, MotionEvent.ACTION_UP);
        assertEquals(pio("30", "21"), written(sent, 100));
        assertEquals("4", text(main.exposureText));
        assertEquals(List.of(), written(sent, 3000));
        assertEquals(pio("20", "31"), written(sent, 1000));
        assertFalse(main.exposureLocked);
    }

    @Test
    public void secondPressEndsTimedExposure() throws Exception {
        // Three steps up give a timed exposure. A second press one second in closes it at once,
        // and no second closing pair follows over the next 5 s.
        for (int i = 0; i < 3; i++) click(R.id.btnShutterPlus);
        touch(R.id.shootButton, MotionEvent.ACTION_DOWN);
        touch(R.id.shootButton, MotionEvent.ACTION_UP);
        written(sent, 1000);
        touch(R.id.shootButton, MotionEvent.ACTION_DOWN);
        assertEquals(pio("20", "31"), written(sent, 100));
        assertEquals(List.of(), written(sent, 5000));
    }

    @Test
    public void bulbEndsOnRelease() throws Exception {
        // With no step taken, holding the shoot button keeps the exposure open. After three
        // seconds the display reads 4 and the opening pair has been sent; only the release sends
        // the closing pair.
        touch(R.id.shootButton, MotionEvent.ACTION_DOWN);
        advance(3000);
        assertEquals("4", text(main.exposureText));
        assertEquals(pio("30", "21"), written(sent, 0));
        touch(R.id.shootButton, MotionEvent.ACTION_UP);
        assertEquals(pio("20", "31"), written(sent, 100));
    }

    @Test
    public void shootIgnoredWhileProgramRuns() throws Exception {
        // While the program started by Play runs, a tap on the shoot button sends nothing.
        click(R.id.btnPlay);
        touch(R.id.shootButton, MotionEvent.ACTION_DOWN);
        touch(R.id.shootButton, MotionEvent.ACTION_UP);
        assertEquals(List.of(), written(sent, 100));
    }
}
