/*
 * Drives MainActivity through its first-run flow, its value dialogs and presets, long-press
 * renaming, its toggles and the power button. Program lists, preset labels, the current program,
 * the sound flag and the BleManager singleton are static, so they outlive an activity in the same
 * JVM. They are reset before each test and again before every simulated restart, which means a
 * value that survives a restart must have come from storage. Values are typed into main.inputField
 * and confirmed with the IME Done action. The test then waits on main.scheduler and idles the
 * looper so both background and UI results are visible before it asserts.
 */
package com.talterel.ppa;

import static com.talterel.ppa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.ble.BleManager;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.PrivacyActivity;
import com.talterel.ppa.service.BLEService;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;
import com.talterel.ppa.utils.expProgram;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;

    @Before
    public void reset() {
        resetStatics();
    }

    /**
     * Package-private so other tests can clear the same static state. Every static field that a
     * previous MainActivity wrote is replaced here; without this the next test or restart would
     * see old programs and labels.
     */
    static void resetStatics() {
        MainActivity.programs = new java.util.ArrayList<>();
        MainActivity.presetLabels.clear();
        MainActivity.currentProgram = new expProgram();
        MainActivity.currentProgramIndex = 0;
        MainActivity.soundEnabled = true;
        BleManager.instance = null;
    }

    private void start() {
        // advance(1000) lets work that startup delays run before a test looks at the screen.
        main = startMain().get();
        advance(1000);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Types text into the open number dialog and presses Done. */
    private void enter(String text) throws Exception {
        main.inputField.setText(text);
        main.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits up to 5 s for an empty task on the scheduler, then idles, so saving and the UI
        // update after Done have finished before assertions.
        main.scheduler.submit(() -> {}).get(5, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Programs are held untyped, so this casts the entry at index to expProgram.
     */
    private expProgram program(int index) {
        return (expProgram) MainActivity.programs.get(index);
    }

    @Test
    public void firstRunAgreeNoticePermissionsThenPrograms() {
        // Built directly instead of through startMain, so the first-run path starts
        // PrivacyActivity for a result.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult privacy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PrivacyActivity.class.getName(), privacy.intent.getComponent().getClassName());
        // Returning RESULT_OK stands for agreeing to the policy; the notice dialog must follow.
        shadowOf(main).receiveResult(privacy.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.notice_title)));
        tapDialog(android.R.id.button1);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.permission_request_title)));
        tapDialog(android.R.id.button1);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Grants exactly the permissions the activity asked for, then reports the result with
        // request code 127 and every entry granted.
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(127, asked, granted);
        idle();
        assertEquals(BLEService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(BleManager.getInstance());
        // After permissions are granted the default programs are written to storage, five of them,
        // with the first showing delay 10 under the self-timer preset.
        assertEquals(5, new ConfigManager(app()).loadExpPrograms().size());
        assertEquals("10", main.dlTimeText.getText().toString());
        assertEquals(main.getString(R.string.preset_self_timer), main.labelSpinner.getSelectedItem());
    }

    @Test
    public void declineClosesAndLaterStartSkipsPrivacy() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult privacy = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled privacy result must finish the activity.
        shadowOf(main).receiveResult(privacy.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        // Statics are cleared so the second start behaves like a fresh process; that start must
        // not ask for the privacy screen again and shows the default delay.
        resetStatics();
        start();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("10", main.dlTimeText.getText().toString());
    }

    @Test
    public void valueDialogStoresAndShows() throws Exception {
        start();
        click(R.id.mainDlTimeValue);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.title_delay)));
        assertEquals("10", main.inputField.getText().toString());
        enter("25");
        // A successful entry closes the dialog, updates the text view and the in-memory program,
        // and persists the value to ConfigManager storage.
        assertNull(dialog());
        assertEquals("25", main.dlTimeText.getText().toString());
        assertEquals(25, program(0).getDlTime());
        assertEquals(25, new ConfigManager(app()).loadExpPrograms().get(0).getDlTime());
    }

    @Test
    public void valueRules() throws Exception {
        start();
        click(R.id.mainCyclesValue);
        // A negative cycle count is stored as 0 without a toast; the first toast only comes with
        // the rejected zero time.
        enter("-5");
        assertEquals(0, program(0).getLoops());
        assertEquals("0", main.loopCountText.getText().toString());
        click(R.id.mainSpTimeValue);
        // Zero is refused for this time with a toast, and the stored value stays 0.
        enter("0");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, program(0).getSpTime());
        click(R.id.mainSpTimeValue);
        enter("12");
        click(R.id.mainExTimeValue);
        // With the first time at 12, 12 is refused for the second time and it stays 0, while 11 is
        // accepted. So the second time must be smaller than the first.
        enter("12");
        assertEquals(0, program(0).getExTime());
        click(R.id.mainExTimeValue);
        enter("11");
        assertEquals("11", main.exTimeText.getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
        click(R.id.mainDlTimeValue);
        // Non-numeric text shows a third toast and leaves the delay at its default 10.
        enter("x1");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(10, program(0).getDlTime());
    }

    @Test
    public void editingRefusedWhileRunning() {
        start();
        // Once btnPlay starts a run, tapping a value shows the refusal toast and no dialog.
        click(R.id.btnPlay);
        click(R.id.mainDlTimeValue);
        assertNull(dialog());
        assertEquals(main.getString(R.string.msg_edit_refused), toast());
    }

    @Test
    public void presetsLoadAndGotoIsStored() {
        start();
        // Preset index 2 loads its own cycles and times, 240, 35 and 30.
        main.labelSpinner.setSelection(2);
        idle();
        assertEquals("240", main.loopCountText.getText().toString());
        assertEquals("35", main.spTimeText.getText().toString());
        assertEquals("30", main.exTimeText.getText().toString());
        main.goToSpinner.setSelection(4);
        idle();
        // The go-to choice is saved into the program at the selected preset index and restored
        // when that preset is reselected; preset 0 keeps its own 0.
        assertEquals(4, program(2).getGoToId());
        main.labelSpinner.setSelection(0);
        idle();
        assertEquals(0, main.goToSpinner.getSelectedItemPosition());
        main.labelSpinner.setSelection(2);
        idle();
        assertEquals(4, main.goToSpinner.getSelectedItemPosition());
    }

    @Test
    public void longPressRenamesPreset() {
        start();
        long now = SystemClock.uptimeMillis();
        // A short tap, down then up after 100 ms, must not open the rename dialog even after a
        // second.
        main.labelSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        main.labelSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        advance(1000);
        assertNull(dialog());
        // A press held for 1000 ms with no ACTION_UP opens the rename dialog. Its controller view
        // is the EditText prefilled with the current label.
        main.labelSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        advance(1000);
        EditText input = (EditText) ((dialogs.PopupDialog) dialog()).controller.view;
        assertEquals(main.getString(R.string.preset_self_timer), input.getText().toString());
        input.setText("Stars");
        tapDialog(android.R.id.button1);
        assertEquals("Stars", main.labelSpinner.getSelectedItem());
        assertEquals(main.getString(R.string.msg_preset_renamed), toast());
    }

    @Test
    public void soundAndNightSurviveRestart() {
        start();
        click(R.id.btnToggleSound);
        assertFalse(MainActivity.soundEnabled);
        assertEquals(R.drawable.ic_sound_off, shadowOf(main.soundIcon.getDrawable()).getCreatedFromResId());
        int day = ((ColorDrawable) main.rootLayout.getBackground()).getColor();
        click(R.id.btnToggleNightMode);
        int night = ((ColorDrawable) main.rootLayout.getBackground()).getColor();
        assertNotEquals(day, night);
        // Setting soundEnabled back to true and clearing the statics means the later false can
        // only come from what the activity saved, and the same holds for night mode and its
        // background colour.
        MainActivity.soundEnabled = true;
        resetStatics();
        start();
        assertFalse(MainActivity.soundEnabled);
        assertEquals(R.drawable.ic_sound_off, shadowOf(main.soundIcon.getDrawable()).getCreatedFromResId());
        assertTrue(main.nightMode);
        assertEquals(night, ((ColorDrawable) main.rootLayout.getBackground()).getColor());
    }

    @Test
    public void powerWithGpsConfirmsStopsAndCloses() {
        start();
        // With the GPS switch on, the btnToggleGps click asks for confirmation first instead of
        // closing.
        main.gpsSwitch.setChecked(true);
        click(R.id.btnToggleGps);
        assertFalse(main.isFinishing());
        tapDialog(android.R.id.button1);
        assertEquals(BLEService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        java.util.List<String> actions = new java.util.ArrayList<>();
        // Drains every started service and keeps only GpsService actions, so the check covers
        // their exact order: tracking stops before GPS.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (GpsService.class.getName().equals(i.getComponent().getClassName())) actions.add(i.getAction());
        }
        assertEquals(java.util.List.of("ACTION_STOP_TRACKING", "ACTION_STOP_GPS"), actions);
        // The activity finishes only after a delay; 250 ms of simulated time is enough for it.
        advance(250);
        assertTrue(main.isFinishing());
    }

    @Test
    public void powerWithGpsOffClosesAtOnce() {
        start();
        click(R.id.btnToggleGps);
        assertNull(dialog());
        advance(250);
        assertTrue(main.isFinishing());
    }
}
