/*
 * Runs a timed remote-shutter screen: it shows a program's delay, loop count, spacing and
 * exposure, counts a run down, and sends output commands to a Bluetooth LE remote through
 * BleManager. onCreate reads colors and views and wires listeners, then either opens the privacy
 * screen for a result (request 1001) or calls checkPermissions. Once the Bluetooth permissions are
 * settled, startBleService and initSoundsAndPrograms load the sounds, the programs and the
 * settings, and register the broadcast receiver. A run starts in startProgram, which goes through
 * the delay timer, advanceLoop or startExposure; the last loop either ends the run or starts the
 * program chosen as goto target. The public fields are the state shared with the listener, timer
 * and receiver objects built with this activity, and the static fields (programs, currentProgram,
 * the sound pool and its ids) live beyond one activity instance.
 */
package com.talterel.ppa.activity;

import app.callbacks.ActionClickListener;
import app.callbacks.ActivityReceiver;
import app.callbacks.ActivityRunnable;
import app.callbacks.BackCallbackHolder;
import app.callbacks.BleScanRunnable;
import app.callbacks.ButtonClickListener;
import app.callbacks.CountUpTimer;
import app.callbacks.DeviceClickListener;
import app.callbacks.MainActivityTimer;
import app.callbacks.MainDialogClickListener;
import app.callbacks.PriorityThreadFactory;
import app.callbacks.SearchEditorActionListener;
import app.callbacks.ExerciseTimer;
import app.callbacks.MainSpinnerListener;
import app.callbacks.ThemedSpinnerAdapter;
import app.callbacks.ToggleCheckListener;
import app.callbacks.TouchDispatcher;

import app.ble.BleManager;

import app.listeners.SpinnerTouchListener;

import tracks.TwoLineAdapter;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import broadcast.BroadcastHub;

import compat.PermissionHelper;

import devices.DeviceEntry;

import dialogs.DialogBuilder;
import dialogs.PopupDialog;

import alert.DialogParams;

import com.talterel.ppa.R;
import com.talterel.ppa.service.BLEService;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;
import com.talterel.ppa.utils.expProgram;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps all screen and run state in public fields so the helper objects constructed with a
 * reference to this activity can read and change it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Application context, set in onCreate just after setContentView; it is used for toasts and
     * the package lookup.
     */
    public Context appContext;
    /**
     * One EditText reused by every value dialog; showValueDialog removes it from its old parent
     * first, because an Android view can have only one parent.
     */
    public EditText inputField;

    /**
     * The four value texts get loopsDone, dlRemaining, spRemaining and exRemaining from
     * refreshProgramTexts. onCreate also makes them clickable, which is how the value dialogs are
     * reached.
     */
    public TextView loopCountText, dlTimeText, spTimeText, exTimeText, exposureText, statusText;
    public EditText shutterSpeedEdit;
    /**
     * btnConnect is bound to the view id btnToggleVisibility, and btnPowerOff (next line) to
     * btnToggleGps, in onCreate.
     */
    public ImageButton btnDefer, btnShoot, btnPlay, btnConnect, soundIcon, btnHelp;
    public ImageButton btnNightMode, btnForgetMode, btnShutterPlus, btnShutterMinus;
    public ImageButton btnTracks, btnMap, btnStop, btnPowerOff;
    public SwitchCompat gpsSwitch;

    public TextView deviceNameText;
    public Spinner labelSpinner;
    public Spinner goToSpinner;
    public Spinner ndSpinner;

    public ConstraintLayout rootLayout;
    public ListView deviceList;
    public View separatorTop, separatorBottom;
    public View panelBackground;
    public TextView panelText;
    public TextView labelText1, labelText2, labelText3, labelText4, labelText5, labelText6, labelText7;
    public TextView privacyText;
    public ObjectAnimator blinkAnimator;

    /**
     * Built once by the first setupSpinners call; later calls only notify them.
     */
    public ThemedSpinnerAdapter labelAdapter;
    public ThemedSpinnerAdapter goToAdapter;
    public ThemedSpinnerAdapter ndAdapter;

    public ConfigManager settings;

    /**
     * Read from the "last_device_address" preference in initSoundsAndPrograms; null or empty shows
     * the no-device text instead.
     */
    public String lastDeviceAddress;

    /**
     * Final list shared by reference with deviceAdapter; startScan clears it in place so the
     * adapter keeps seeing the same list object.
     */
    public final ArrayList<DeviceEntry> scannedDevices = new ArrayList<>();
    public TwoLineAdapter deviceAdapter;

    /**
     * Also serves as the run-once guard of initSoundsAndPrograms: it is non-null from registration
     * until onDestroy unregisters it and sets it back to null.
     */
    public ActivityReceiver bleReceiver;

    /**
     * Filled in onCreate; applyTheme picks the light or dark member of each pair.
     */
    public int colorMainBgLight, colorSeparatorLight, colorSpinnerTextDark, colorLabelOnDark, colorDimTint, colorLabelOnLight;
    public int colorMainBgDark, colorValueDark, colorSpinnerTintDark, colorValueLight, colorSpinnerTintLight, colorDropDownBgDark, colorSeparatorDark, colorSpinnerTextLight;
    public int colorAccent, colorBlue, colorGreen, colorAmber;

    /**
     * Static and filled only while empty, so the five preset labels are added once per process and
     * survive activity recreation. setupSpinners shows them in the label spinner and, after a
     * leading "none" entry, in the goto spinner.
     */
    public static final ArrayList presetLabels = new ArrayList<>();
    /**
     * Static list of expProgram, replaced in initSoundsAndPrograms and cut to at most five
     * entries. Index i corresponds to goto id i + 1.
     */
    public static ArrayList programs = new ArrayList<>();
    /**
     * The program last chosen by loadProgram; advanceLoop reads its goto id when the last loop is
     * done.
     */
    public static expProgram currentProgram = new expProgram();
    public static int currentProgramIndex = 0;

    /**
     * Configured seconds for the current program, copied by loadProgram; the timers multiply them
     * by 1000L, so the millisecond values are computed as long.
     */
    public int loops;
    public int dlTime;
    public int spTime;
    public int exTime;

    /**
     * Live counters on screen. loadProgram sets loopsDone to loops so the idle screen shows the
     * total, and startProgram resets it to 0 before counting up.
     */
    public int loopsDone;
    public int dlRemaining;
    public int spRemaining;
    public int exRemaining;

    public int exposureSeconds = 0;
    public int exposureMs = 20 * 1000000;

    /**
     * scanPending makes the post-permission path run startScan once and then clears it.
     * countdownRunning keeps startProgram from starting twice, and together with programDone it
     * makes showValueDialog refuse edits.
     */
    public boolean openMapPending = false;
    public boolean scanPending = false;
    public boolean countdownRunning = false;
    public boolean nightMode = false;
    public boolean forgetDeviceMode = false;
    public boolean scanLabelShown = false;
    public boolean programDone = false;
    public boolean deviceConnected = false;

    /**
     * Single background thread for the scan task started in startScan. onDestroy calls
     * shutdownNow, after which the executor rejects new tasks.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new PriorityThreadFactory());

    /**
     * Each timer is cancelled before a new instance replaces it. spTimer is built with last
     * argument 0 and dlTimer with 2; scanTimer is created once and reused.
     */
    public MainActivityTimer dlTimer;
    public MainActivityTimer spTimer;
    public CountUpTimer exTimer;
    public MainActivityTimer scanTimer;
    public ExerciseTimer shutterTimer;

    /**
     * Created in initSoundsAndPrograms and released and nulled in onDestroy. The ids stay 0 until
     * loaded, and startExposure skips the beep while beepSoundId is 0.
     */
    public static SoundPool soundPool;
    public static int startSoundId, finishSoundId, alarmSoundId, beepSoundId;
    public static boolean soundEnabled = true;

    /**
     * 26 speeds in seconds in ascending order. Indices 0 to 11 are fractions shown as 1/N, index
     * 12 is 0 (the starting shutterIndex), and indices 13 to 25 are whole seconds up to 3600.
     */
    public final double[] shutterSpeeds = {
            1.0/4000, 1.0/2000, 1.0/1000, 1.0/500, 1.0/256, 1.0/125, 1.0/64, 1.0/32, 1.0/16, 1.0/8, 1.0/4, 1.0/2,
            0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 3600
    };
    /**
     * Stops of the chosen ND filter, 0 to 10, matching the positions of the ndSpinner items. With
     * evMode on, updateShutterText multiplies the speed by 2^ndStops; for example index 17 (16 s)
     * with 3 stops shows 128.
     */
    public int ndStops = 0;
    public int shutterIndex = 12;
    /**
     * While true, updateShutterText changes only the shutter field and leaves exposureText as it
     * is; sendPioCommand(1) clears it.
     */
    public boolean exposureLocked = false;
    /**
     * Set by setupSpinners on its first line.
     */
    public boolean spinnersReady = false;

    /**
     * When true, applyPanelColors draws the panel dark and updateShutterText applies the ND
     * factor.
     */
    public boolean evMode      = false;

    /**
     * volatile makes writes from any thread visible to the main thread; the two coordinates are
     * passed to MapActivity after request 129 is granted.
     */
    public volatile double latitude = 0.0;
    public volatile double longitude = 0.0;
    public volatile boolean trackingActive = false;

    public long lastTickTime = 0L;

    /**
     * Stops the scan and its timer, asks GpsService to stop tracking and then stop GPS, stops
     * BLEService, and finally runs ActivityRunnable mode 4 on the main thread 250 ms later.
     * GpsService gets its stop requests as action intents through startService, so it handles each
     * step itself, while BLEService is stopped with stopService.
     */
    public final void stopServices() {
        BleManager.getInstance().stopScan();
        if (scanTimer != null) scanTimer.cancel();

        Intent stopTrackingIntent = new Intent(this, GpsService.class);
        stopTrackingIntent.setAction("ACTION_STOP_TRACKING");
        startService(stopTrackingIntent);

        Intent stopGpsIntent = new Intent(this, GpsService.class);
        stopGpsIntent.setAction("ACTION_STOP_GPS");
        startService(stopGpsIntent);

        stopService(new Intent(this, BLEService.class));

        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(this, 4), 250L);
    }

    /**
     * Performs one loop step: it clears the spacing and exposure counters, fires one exposure, and
     * counts the loop. If loops remain and spTime > 0, a new spacing timer of spTime seconds is
     * started; for example loops 50 with spacing 30 restarts a 30000 ms timer after each of the
     * first 49 shots. The 50th call takes the end branch instead.
     */
    public final void advanceLoop() {
        spRemaining = 0;
        exRemaining = 0;
        // Passing 0 keeps startExposure from ending the run itself; ending the run is decided
        // below, once loopsDone reaches loops.
        this.startExposure(0);
        loopsDone++;
        loopCountText.setText(String.valueOf(loopsDone));
        if (loopsDone < loops) {
            if (spTime > 0) {
                if (spTimer != null) spTimer.cancel();
                spTimer = new MainActivityTimer(this, spTime * 1000L, 0);
                spTimer.start();
            }
        } else {
            int goToId = 0;
            try {
                goToId = currentProgram.getGoToId();
            } catch (Exception ex) {}
            // The goto target is 1-based and 0 means none, so only 1..programs.size() is followed.
            // Example: goToId 3 with five programs loads and starts programs.get(2) one second
            // later, unless Stop ended the run in that second. Any other value, or an exception
            // from getGoToId, ends the run.
            if (goToId > 0 && goToId <= programs.size()) {
                int nextIndex = goToId - 1;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!countdownRunning) return;
                    loadProgram(nextIndex);
                    // countdownRunning is cleared just before startProgram, because startProgram
                    // returns at once while it is true.
                    countdownRunning = false;
                    startProgram();
                }, 1000L);
            } else {
                // No valid goto target: the run ends, and programDone keeps the value dialogs
                // refused until startProgram clears it.
                countdownRunning = false;
                programDone = true;
            }
        }
    }

    /**
     * Mode 0 clears the status text, mode 1 shows a fixed marker, and mode 2 shows the same marker
     * blinking from alpha 1 to 0.2 and back every 1200 ms without end. Any other mode leaves the
     * text as it is but still stops the blinking and resets alpha and color.
     */
    public final void updateStatusText(int mode) {
        if (statusText == null) return;
        // The old animator is cancelled first, and alpha is set back to 1 afterwards, because
        // cancel leaves the view at whatever alpha it had reached.
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
        statusText.setAlpha(1.0f);
        statusText.setTextColor(colorBlue);
        if (mode != 0) {
            switch (mode) {
                case 1: statusText.setText("---"); break;
                case 2:
                    statusText.setText("---");
                    blinkAnimator = ObjectAnimator.ofFloat(
                            statusText, "alpha", 1f, 0.2f, 1f);
                    blinkAnimator.setDuration(1200L);
                    blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    blinkAnimator.start();
                    break;
            }
        } else {
            statusText.setText("");
        }
    }

    /**
     * Formats shutterSpeeds[shutterIndex], times 2^ndStops in evMode. Speeds below one second are
     * shown as 1/N with N rounded: index 5 (1/125) with evMode and 2 stops gives 0.032, so 1/0.032
     * = 31.25 and the text is "1/31". Whole seconds are rounded to int; the largest value, 3600 ×
     * 1024, still fits. exposureText gets "0" for 0 or for fractions, or the whole seconds, unless
     * exposureLocked.
     */
    public final void updateShutterText() {
        if (shutterSpeedEdit == null) return;
        double speed = shutterSpeeds[shutterIndex];
        if (evMode) speed *= (1 << ndStops);
        if (speed == 0.0) {
            shutterSpeedEdit.setText("0");
            if (!exposureLocked) exposureText.setText("0");
        } else if (speed < 1.0) {
            int denom = (int) Math.round(1.0 / speed);
            shutterSpeedEdit.setText("1/" + denom);
            if (!exposureLocked) exposureText.setText("0");
        } else {
            int speedInt = (int) Math.round(speed);
            shutterSpeedEdit.setText(String.valueOf(speedInt));
            if (!exposureLocked) exposureText.setText(String.valueOf(speedInt));
        }
    }

    /**
     * In evMode the panel is black (dark grey in night mode) with white text; otherwise it is
     * transparent and uses the theme's label color. applyTheme calls it after each theme change.
     */
    public final void applyPanelColors() {
        if (panelText == null) return;
        if (evMode) {
            panelBackground.setBackgroundColor(nightMode ? Color.parseColor("#2C2C2E") : Color.BLACK);
            panelText.setTextColor(Color.WHITE);
        } else {
            panelBackground.setBackgroundColor(Color.TRANSPARENT);
            panelText.setTextColor(ContextCompat.getColor(this, nightMode ? R.color.label_on_dark : R.color.label_on_light));
        }
    }

    /**
     * Plays the beep if sound is on and loaded. With exTime > 0 it sends mode 0 and starts a
     * CountUpTimer for exTime seconds plus 20 ms (30 s gives 30020 ms), replacing any running one.
     * With exTime 0 it sends mode 3 instead, and lastShot 1 ends the run right away because no
     * timer follows.
     */
    public final void startExposure(int lastShot) {
        if (soundEnabled && beepSoundId != 0)
            soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        if (exTime > 0) {
            sendPioCommand(0);
            if (exTimer != null) exTimer.cancel();
            exTimer = new CountUpTimer(this, exTime * 1000L + 20L);
            exTimer.start();
        } else {
            sendPioCommand(3);
            if (lastShot == 1) {
                countdownRunning = false;
                programDone = true;
            }
        }
    }

    // Switches the remote's PIO output lines over BLE for the given trigger mode.
    public final void sendPioCommand(int type) {
        // Returns without sending anything when no BleManager instance is available.
        BleManager ble = BleManager.getInstance();
        if (ble == null) return;
        // Modes 0, 1 and 3 send a command and then post BleScanRunnable steps on the main looper.
        // Modes 20, 21, 30 and 31 send one command carrying the same digits. Any other value sends
        // nothing.
        switch (type) {
            case 0:
                ble.sendData("AT+PIO30\r\n".getBytes());
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanRunnable(ble, 0), 10L);
                // runOnUiThread runs ActivityRunnable mode 3 at once when already on the main
                // thread, and posts it otherwise.
                runOnUiThread(new ActivityRunnable(this, 3));
                break;
            case 1:
                ble.sendData("AT+PIO20\r\n".getBytes());
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanRunnable(ble, 1), 10L);
                runOnUiThread(new ActivityRunnable(this, 2));
                // Clearing the lock lets updateShutterText write exposureText again.
                exposureLocked = false;
                break;
            case 20:
                ble.sendData("AT+PIO20\r\n".getBytes());
                break;
            case 21:
                ble.sendData("AT+PIO21\r\n".getBytes());
                break;
            case 30:
                ble.sendData("AT+PIO30\r\n".getBytes());
                break;
            case 31:
                ble.sendData("AT+PIO31\r\n".getBytes());
                break;
            case 3:
                ble.sendData("AT+PIO30\r\n".getBytes());
                // The three steps go to the same main looper at 10, 40 and 60 ms, so they run in
                // that order.
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanRunnable(ble, 2), 10L);
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanRunnable(ble, 3), 40L);
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanRunnable(ble, 4), 60L);
                break;
        }
    }

    /**
     * Only writes the current counter fields to the four texts; callers set the fields first.
     */
    public final void refreshProgramTexts() {
        loopCountText.setText(String.valueOf(loopsDone));
        dlTimeText.setText(String.valueOf(dlRemaining));
        spTimeText.setText(String.valueOf(spRemaining));
        exTimeText.setText(String.valueOf(exRemaining));
    }

    /**
     * Does nothing while programs is empty; otherwise index must be within the list, or get
     * throws. The goto spinner's position 0 is its "none" entry, so goto id k selects the kth
     * preset, the same 1-based rule advanceLoop follows.
     */
    public final void loadProgram(int index) {
        if (programs.isEmpty()) return;
        currentProgram  = (expProgram) programs.get(index);
        loops           = currentProgram.getLoops();
        dlTime          = currentProgram.getDlTime();
        spTime          = currentProgram.getSpTime();
        exTime          = currentProgram.getExTime();
        loopsDone       = loops;
        dlRemaining     = dlTime;
        spRemaining     = spTime;
        exRemaining     = exTime;
        this.refreshProgramTexts();
        if (goToSpinner != null)
            goToSpinner.setSelection(currentProgram.getGoToId());
    }

    /**
     * Ignored while a run is active; otherwise it resets the counters, marks the run active and
     * picks the first step. Preset 0 (delay 10) starts a 9000 ms delay timer with last argument 2.
     * Preset 2 (240 loops, spacing 35, exposure 30) calls advanceLoop at once. Preset 3 (one loop,
     * no delay) goes to startExposure(1), and with exposure 0 that ends the run immediately.
     */
    public final void startProgram() {
        if (countdownRunning) return;
        programDone  = false;
        loopsDone    = 0;
        dlRemaining  = dlTime;
        spRemaining  = 0;
        exRemaining  = 0;
        this.refreshProgramTexts();
        countdownRunning = true;
        if (dlTime > 0) {
            if (dlTimer != null) dlTimer.cancel();
            // The delay timer runs one second less than dlTime: dlTime 10 gives 9000 ms.
            dlTimer = new MainActivityTimer(this, dlTime * 1000L - 1000L, 2);
            dlTimer.start();
        } else if (loops > 1) {
            // For several loops without a delay, spacing must be strictly longer than exposure;
            // spacing 30 with exposure 30 is refused with a toast, and the run flag is cleared
            // again.
            if (spTime > exTime)
                this.advanceLoop();
            else {
                Toast.makeText(appContext, getString(R.string.msg_spacing_not_above_exposure), Toast.LENGTH_SHORT).show();
                countdownRunning = false;
            }
        } else {
            this.startExposure(1);
        }
    }

    /**
     * Runs only after the Bluetooth permissions are settled, from checkPermissions or from the
     * result for request 127. It runs once per activity: a later permission check (Connect with
     * no remembered device) must not reload the programs or register the receiver twice.
     */
    public final void initSoundsAndPrograms() {
        // A second call after the receiver is registered returns here, leaving programs, sounds
        // and listeners as they are.
        if (bleReceiver != null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // SoundPool.load works in the background, and playing an id before its load has finished
        // produces no sound.
        soundPool      = new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(4).build();
        startSoundId   = soundPool.load(this, R.raw.snd_start, 1);
        beepSoundId    = soundPool.load(this, R.raw.snd_beep, 1);
        finishSoundId  = soundPool.load(this, R.raw.snd_finish, 1);
        soundPool.load(this, R.raw.snd_connect, 1);
        soundPool.load(this, R.raw.snd_error, 1);
        alarmSoundId   = soundPool.load(this, R.raw.snd_tick, 1);
        soundPool.load(this, R.raw.snd_click, 1);

        // If nothing is stored, five defaults are created and saved as JSON under
        // "exp_programs_gson", so later launches load them: a 10 s self-timer, 50 shots spaced 30
        // s, 240 exposures of 30 s spaced 35 s, and two single shots.
        programs = settings.loadExpPrograms();
        if (programs.isEmpty()) {
            expProgram p0 = new expProgram();
            p0.setId("0"); p0.setLoops("1");   p0.setDlTime(10); p0.setSpTime(0);  p0.setExTime(0);  p0.setGoToId("0");
            programs.add(p0);

            expProgram p1 = new expProgram();
            p1.setId("1"); p1.setLoops("50");  p1.setDlTime(0);  p1.setSpTime(30); p1.setExTime(0);  p1.setGoToId("0");
            programs.add(p1);

            expProgram p2 = new expProgram();
            p2.setId("2"); p2.setLoops("240"); p2.setDlTime(0);  p2.setSpTime(35); p2.setExTime(30); p2.setGoToId("0");
            programs.add(p2);

            expProgram p3 = new expProgram();
            p3.setId("3"); p3.setLoops("1");   p3.setDlTime(0);  p3.setSpTime(0);  p3.setExTime(0);  p3.setGoToId("0");
            programs.add(p3);

            expProgram p4 = new expProgram();
            p4.setId("4"); p4.setLoops("1");   p4.setDlTime(0);  p4.setSpTime(0);  p4.setExTime(0);  p4.setGoToId("0");
            programs.add(p4);

            String programsJson = settings.gson.toJson(programs);
            settings.prefs.edit().putString("exp_programs_gson", programsJson).apply();
        }
        // Only the first five programs are kept, one per preset label; the cut list is not written
        // back to the preferences.
        if (programs.size() > 5) {
            ArrayList five = new ArrayList<>();
            for (int i = 0; i < 5; i++) five.add(programs.get(i));
            programs = five;
        }
        currentProgramIndex = 0;
        this.loadProgram(currentProgramIndex);

        deviceList.setOnItemClickListener(new DeviceClickListener(this));
        this.loadSettings();

        // The adapter wraps scannedDevices itself, so startScan's clear and later additions show
        // up through notifications on this adapter.
        deviceAdapter = new TwoLineAdapter(this, scannedDevices);
        deviceList.setAdapter(deviceAdapter);

        lastDeviceAddress = settings.prefs.getString("last_device_address", null);
        if (lastDeviceAddress != null && !lastDeviceAddress.isEmpty())
            deviceNameText.setText(lastDeviceAddress);
        else
            deviceNameText.setText(getString(R.string.no_device));

        // Receives the six actions through BroadcastHub. From this point bleReceiver is non-null,
        // which marks initialization as done.
        bleReceiver = new ActivityReceiver(0, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talterel.ppa.action.UPDATE_DEVICE_LIST");
        filter.addAction("com.talterel.ppa.action.CONNECTED_ONE_DEVICE");
        filter.addAction("com.talterel.ppa.action.RECEIVE_MESSAGE_FROM_DEVICE");
        filter.addAction("com.talterel.ppa.action.STOP_CONNECT");
        filter.addAction("com.talterel.ppa.action.LOCATION_BROADCAST");
        filter.addAction("com.talterel.ppa.action.TRACKING_STATE_UPDATE");
        BroadcastHub.getInstance(this).registerReceiver(bleReceiver, filter);

        try {
            PackageManager pm = appContext.getPackageManager();
            String version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(this, 10), 1000L);
        // A stored GPS choice restores the switch and starts GpsService; from Android O onward it
        // is started as a foreground service.
        if (settings.prefs.getBoolean("gps_enabled", false)) {
            gpsSwitch.setChecked(true);
            Intent gpsIntent = new Intent(this, GpsService.class);
            gpsIntent.setAction("ACTION_START_GPS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, gpsIntent);
            else startService(gpsIntent);
        }
        // Bound to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackCallbackHolder(this, 0));
    }

    /**
     * The first call builds the three adapters: the label list, a goto list made of a "none" entry
     * plus a copy of the labels taken at that moment, and eleven ND entries whose position equals
     * the stop count. Later calls, from applyTheme, only notify the existing adapters so they
     * redraw. Each call then selects ndStops without animation and runs ActivityRunnable mode 11
     * 300 ms later.
     */
    public final void setupSpinners() {
        spinnersReady = true;
        if (labelAdapter == null) {
            labelAdapter = new ThemedSpinnerAdapter(this, this, presetLabels, 0);
            labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            labelSpinner.setAdapter(labelAdapter);

            ArrayList goToItems = new ArrayList<>();
            goToItems.add(getString(R.string.goto_none));
            goToItems.addAll(presetLabels);
            goToAdapter = new ThemedSpinnerAdapter(this, this, goToItems, 1);
            goToAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            goToSpinner.setAdapter(goToAdapter);

            String[] ndItems = {
                    "None",
                    "ND2 (1 stop)",
                    "ND4 (2 stops)",
                    "ND8 (3 stops)",
                    "ND16 (4 stops)",
                    "ND32 (5 stops)",
                    "ND64 (6 stops)",
                    "ND128 (7 stops)",
                    "ND256 (8 stops)",
                    "ND512 (9 stops)",
                    "ND1000 (10 stops)"
            };
            ndAdapter = new ThemedSpinnerAdapter(this, this, ndItems);
            ndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ndSpinner.setAdapter(ndAdapter);
        } else {
            labelAdapter.notifyDataSetChanged();
            goToAdapter.notifyDataSetChanged();
            ndAdapter.notifyDataSetChanged();
        }

        ndSpinner.setSelection(ndStops, false);
        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(this, 11), 300L);
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and Android 13 and later
     * also POST_NOTIFICATIONS. If any is missing, Continue in the dialog requests them with code
     * 127 and Cancel runs ActivityRunnable mode 9. If none is missing, the BLE service, the
     * initialization and any pending scan start right away.
     */
    public final void checkPermissions() {
        ArrayList<String> needed = new ArrayList<>();
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            if (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_SCAN);
            if (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU && PermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!needed.isEmpty()) {
            showConfirmDialog(
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_request_message),
                    () -> requestPermissions(needed.toArray(new String[0]), 127),
                    new ActivityRunnable(this, 9));
        } else {
            startBleService();
            initSoundsAndPrograms();
            if (scanPending) {
                startScan();
                scanPending = false;
            }
        }
    }

    /**
     * Creates the shared BleManager only if none exists, under a lock on the class so the check
     * and the assignment happen together. It is given the application context, so the singleton
     * does not hold this activity. BLEService is then started, as a foreground service from
     * Android O onward.
     */
    public final void startBleService() {
        Context applicationContext = getApplicationContext();
        synchronized (BleManager.class) {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager(applicationContext);
            }
        }
        Intent bleServiceIntent = new Intent(appContext, BLEService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, bleServiceIntent);
        else startService(bleServiceIntent);
    }

    /**
     * Runs from initSoundsAndPrograms and from each onResume. The theme is reapplied only when the
     * stored night-mode flag differs from nightMode, so an unchanged setting does not recolor the
     * views again.
     */
    public final void loadSettings() {
        soundEnabled = settings.prefs.getBoolean("sound_enabled", true);
        soundIcon.setImageResource(soundEnabled ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        boolean wantNightMode = settings.prefs.getBoolean("night_mode", false);
        if (wantNightMode != nightMode) {
            nightMode = wantNightMode;
            applyTheme(wantNightMode);
        }
        gpsSwitch.setChecked(settings.prefs.getBoolean("gps_enabled", false));
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.loadSettings();
    }

    /**
     * Unregisters the receiver, stops the blinking, interrupts the scan thread, and releases the
     * static sound pool and nulls it.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (bleReceiver != null) {
            try {
                BroadcastHub.getInstance(this).unregisterReceiver(bleReceiver);
            } catch (Exception ignored) {}
            bleReceiver = null;
        }
        if (blinkAnimator != null) blinkAnimator.cancel();
        scheduler.shutdownNow();
        if (soundPool != null) { soundPool.release(); soundPool = null; }
    }

    /**
     * Static, taking the activity as a parameter. It refuses to open during a run or after one has
     * ended. Type 0 to 3 chooses the delay, cycles, spacing or exposure message, and any other
     * type a generic one. The same type is passed to SearchEditorActionListener together with the
     * dialog. 150 ms after showing, the field takes focus and the keyboard is shown, through
     * WindowInsetsController on Android R and later and through showSoftInput before that.
     */
    public static void showValueDialog(MainActivity activity, String title, int type, int currentVal) {
        if (activity.countdownRunning || activity.programDone) {
            Toast.makeText(activity.appContext, activity.getString(R.string.msg_edit_refused), Toast.LENGTH_SHORT).show();
            return;
        }
        if (activity.inputField.getParent() != null)
            ((ViewGroup) activity.inputField.getParent()).removeView(activity.inputField);
        activity.inputField.setText(String.valueOf(currentVal));
        activity.inputField.setSelection(activity.inputField.getText().length());

        String message;
        switch (type) {
            case 0:  message = activity.getString(R.string.value_message_delay); break;
            case 1:  message = activity.getString(R.string.value_message_cycles); break;
            case 2:  message = activity.getString(R.string.value_message_spacing); break;
            case 3:  message = activity.getString(R.string.value_message_exposure); break;
            default: message = activity.getString(R.string.value_message_generic); break;
        }

        DialogBuilder builder = new DialogBuilder(activity);
        DialogParams params = builder.params;
        params.title = title;
        params.message = message;
        params.view = activity.inputField;

        PopupDialog dialog = builder.create();
        activity.inputField.setOnEditorActionListener(new SearchEditorActionListener(activity, type, dialog));
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            activity.inputField.requestFocus();
            EditText et = activity.inputField;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                android.view.WindowInsetsController wic = et.getWindowInsetsController();
                if (wic != null) wic.show(android.view.WindowInsets.Type.ime());
            } else {
                imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
            }
        }, 150L);
    }

    /**
     * Returns silently when there is no manager or Bluetooth is off. Otherwise it clears the old
     * results, brings the list to the front, starts the single reused scanTimer, and hands the
     * scan to the scheduler thread.
     */
    public final void startScan() {
        BleManager ble = BleManager.getInstance();
        if (ble == null || !ble.isBluetoothEnabled()) return;
        scannedDevices.clear();
        deviceList.bringToFront();
        if (scanTimer == null)
            scanTimer = new MainActivityTimer(this);
        scanTimer.start();
        scheduler.execute(new BleScanRunnable(ble, 5));
    }

    /**
     * Continue runs onConfirm and Cancel runs onCancel, through ActionClickListener 0 and 1. The
     * negative button is set directly on the params, and cancelable is false.
     */
    public final void showConfirmDialog(String title, String message, Runnable onConfirm, Runnable onCancel) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = title;
        params.message = message;
        builder.setPositiveButton(R.string.action_continue, new ActionClickListener(0, onConfirm));
        ActionClickListener cancelListener = new ActionClickListener(1, onCancel);
        params.negativeButtonText = params.context.getText(R.string.action_cancel);
        params.negativeButtonListener = cancelListener;
        params.cancelable = false;
        builder.create().show();
    }

    @Override
    public final void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 1001) {
            if (resultCode == RESULT_OK) {
                DialogBuilder builder = new DialogBuilder(this);
                DialogParams params = builder.params;
                params.title = params.context.getText(R.string.notice_title);
                params.message = params.context.getText(R.string.notice_message);
                params.cancelable = false;
                builder.setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, 1));
                builder.create().show();
            } else {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        if (reqCode == 128) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!gpsSwitch.isChecked()) gpsSwitch.setChecked(true);
                Intent gpsIntent = new Intent(this, GpsService.class);
                gpsIntent.setAction("ACTION_START_TRACKING");
                startService(gpsIntent);
            } else {
                Toast.makeText(appContext, getString(R.string.msg_tracking_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (reqCode == 129) {
            boolean anyGranted = false;
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_GRANTED) { anyGranted = true; break; }
            }
            if (anyGranted) {
                gpsSwitch.setChecked(true);
                settings.prefs.edit().putBoolean("gps_enabled", true).apply();
                Intent gpsIntent = new Intent(this, GpsService.class);
                gpsIntent.setAction("ACTION_START_GPS");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, gpsIntent);
                else startService(gpsIntent);
                if (deviceConnected) {
                    Intent sendingIntent = new Intent(this, GpsService.class);
                    sendingIntent.setAction("ACTION_START_GPS_SENDING");
                    startService(sendingIntent);
                }
                if (openMapPending) {
                    Intent mapIntent = new Intent(this, MapActivity.class);
                    mapIntent.putExtra("latitude", latitude);
                    mapIntent.putExtra("longitude", longitude);
                    startActivity(mapIntent);
                }
            } else {
                Toast.makeText(appContext, getString(R.string.msg_location_permission_denied), Toast.LENGTH_SHORT).show();
                gpsSwitch.setChecked(false);
            }
            openMapPending = false;
        } else if (reqCode == 127) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                            PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(appContext, getString(R.string.msg_bluetooth_permission_denied), Toast.LENGTH_LONG).show();
                scanPending = false;
            } else {
                startBleService();
                initSoundsAndPrograms();
                if (scanPending) {
                    startScan();
                    scanPending = false;
                }
            }
        }
    }

    /**
     * Colors the backgrounds, labels, values, spinners and icons for the chosen mode. In night
     * mode the shoot button is dimmed by a multiply filter and alpha 0.5. mutate() gives each view
     * its own drawable state, so a filter does not spread to other views sharing the same
     * drawable. The method ends by refreshing the spinners and the panel.
     */
    public final void applyTheme(boolean nightModeEnabled) {
        int bgColor      = nightModeEnabled ? colorMainBgDark      : colorMainBgLight;
        int separatorBg  = nightModeEnabled ? colorSeparatorDark   : colorSeparatorLight;
        int labelColor   = nightModeEnabled ? colorLabelOnDark     : colorLabelOnLight;
        int valueColor   = nightModeEnabled ? colorValueDark       : colorValueLight;
        int spinnerTint  = nightModeEnabled ? colorSpinnerTintDark : colorSpinnerTintLight;

        rootLayout.setBackgroundColor(bgColor);
        if (separatorTop != null) separatorTop.setBackgroundTintList(ColorStateList.valueOf(separatorBg));
        if (separatorBottom != null) separatorBottom.setBackgroundTintList(ColorStateList.valueOf(separatorBg));
        labelText1.setTextColor(labelColor); labelText2.setTextColor(labelColor);
        labelText3.setTextColor(labelColor); labelText4.setTextColor(labelColor);
        labelText5.setTextColor(labelColor); labelText6.setTextColor(labelColor);
        labelText7.setTextColor(labelColor);
        gpsSwitch.setTextColor(labelColor);
        dlTimeText.setTextColor(valueColor);  loopCountText.setTextColor(valueColor);
        spTimeText.setTextColor(valueColor);  exTimeText.setTextColor(valueColor);
        shutterSpeedEdit.setTextColor(valueColor);

        if (nightModeEnabled && btnShoot != null) {
            if (btnShoot.getBackground() != null) {
                btnShoot.getBackground().mutate().setColorFilter(colorDimTint, PorterDuff.Mode.MULTIPLY);
                btnShoot.setAlpha(0.5f);
            }
        } else if (btnShoot != null) {
            if (btnShoot.getBackground() != null) {
                btnShoot.getBackground().mutate().clearColorFilter();
                btnShoot.setAlpha(1.0f);
            }
        }
        if (labelSpinner.getBackground() != null) labelSpinner.getBackground().mutate().setColorFilter(spinnerTint, PorterDuff.Mode.SRC_IN);
        if (goToSpinner.getBackground()  != null) goToSpinner.getBackground().mutate().setColorFilter(spinnerTint, PorterDuff.Mode.SRC_IN);
        if (ndSpinner.getBackground()   != null) ndSpinner.getBackground().mutate().setColorFilter(spinnerTint, PorterDuff.Mode.SRC_IN);

        int iconTint = nightModeEnabled ? colorLabelOnDark : colorLabelOnLight;
        soundIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnNightMode.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnForgetMode.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnShutterPlus.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnShutterMinus.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnDefer.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnPlay.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnConnect.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnPowerOff.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnTracks.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnMap.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnStop.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        btnHelp.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        setupSpinners();
        applyPanelColors();
        if (privacyText != null) privacyText.setTextColor(colorAccent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorMainBgLight      = ContextCompat.getColor(this, R.color.main_bg_light);
        colorSeparatorLight   = ContextCompat.getColor(this, R.color.separator_light);
        colorSpinnerTextLight = Color.BLACK;
        colorLabelOnLight     = ContextCompat.getColor(this, R.color.label_on_light);
        colorValueLight       = Color.parseColor("#1D1D1F");
        colorSpinnerTintLight = Color.BLACK;
        colorMainBgDark       = ContextCompat.getColor(this, R.color.main_bg_dark);
        colorSeparatorDark    = ContextCompat.getColor(this, R.color.separator_dark);
        colorSpinnerTextDark  = Color.parseColor("#F5F5F7");
        colorLabelOnDark      = ContextCompat.getColor(this, R.color.label_on_dark);
        colorValueDark        = Color.parseColor("#8E8E93");
        colorSpinnerTintDark  = Color.parseColor("#F5F5F7");
        colorDropDownBgDark   = Color.parseColor("#2C2C2E");
        colorDimTint          = Color.parseColor("#bbbbbb");
        colorAccent           = ContextCompat.getColor(this, R.color.accent);
        colorBlue             = Color.parseColor("#2196F3");
        colorGreen            = Color.parseColor("#006400");
        colorAmber            = Color.parseColor("#FFC107");

        setContentView(R.layout.activity_main);

        appContext = this.getApplicationContext();

        inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        settings = new ConfigManager(this);

        if (presetLabels.isEmpty()) {
            presetLabels.add(getString(R.string.preset_self_timer));
            presetLabels.add(getString(R.string.preset_timelapse));
            presetLabels.add(getString(R.string.preset_long_exposure));
            presetLabels.add(getString(R.string.preset_custom_1));
            presetLabels.add(getString(R.string.preset_custom_2));
        }

        gpsSwitch      = findViewById(R.id.gpsSwitch);
        btnDefer       = findViewById(R.id.deferButton);
        btnShoot     = findViewById(R.id.shootButton);
        btnPlay        = findViewById(R.id.btnPlay);
        btnConnect     = findViewById(R.id.btnToggleVisibility);
        soundIcon      = findViewById(R.id.btnToggleSound);
        btnNightMode   = findViewById(R.id.btnToggleNightMode);
        btnForgetMode  = findViewById(R.id.btnToggleHeader);
        btnShutterPlus = findViewById(R.id.btnShutterPlus);
        btnShutterMinus = findViewById(R.id.btnShutterMinus);
        View btnEvToggle = findViewById(R.id.btnEvToggle);
        rootLayout     = findViewById(R.id.rootLayout);
        deviceList     = findViewById(R.id.deviceList);
        deviceNameText = findViewById(R.id.deviceNameText);
        labelSpinner   = findViewById(R.id.labelSpinner);
        goToSpinner    = findViewById(R.id.goToSpinner);
        ndSpinner      = findViewById(R.id.ndSpinner);

        loopCountText = findViewById(R.id.mainCyclesValue);
        dlTimeText    = findViewById(R.id.mainDlTimeValue);
        spTimeText    = findViewById(R.id.mainSpTimeValue);
        exTimeText    = findViewById(R.id.mainExTimeValue);
        exposureText  = findViewById(R.id.exposureText);
        statusText    = findViewById(R.id.statusText);
        btnTracks     = findViewById(R.id.btnTracks);
        btnMap        = findViewById(R.id.btnMap);

        panelBackground = findViewById(R.id.view7);
        panelText = findViewById(R.id.shutterSpeedText1);
        shutterSpeedEdit = findViewById(R.id.sh_speedEdit);

        separatorTop    = findViewById(R.id.view3);
        separatorBottom = findViewById(R.id.view8);

        labelText1 = findViewById(R.id.labelText1);
        labelText2 = findViewById(R.id.labelText2);
        labelText3 = findViewById(R.id.labelText3);
        labelText4 = findViewById(R.id.labelText4);
        labelText5 = findViewById(R.id.labelText5);
        labelText6 = findViewById(R.id.labelText6);
        labelText7 = findViewById(R.id.labelText7);
        privacyText = findViewById(R.id.tv_privacy);
        btnHelp   = findViewById(R.id.btnHeaderHelp);
        btnStop = findViewById(R.id.btnStop);
        btnPowerOff = findViewById(R.id.btnToggleGps);
        // exposureText gets its fixed color here; applyTheme does not change it.
        exposureText.setTextColor(ContextCompat.getColor(appContext, R.color.exposure_text));

        // Starts with an empty status text and no blinking.
        updateStatusText(0);

        ButtonClickListener clickListener = new ButtonClickListener(0, this);
        dlTimeText.setOnClickListener(clickListener);
        loopCountText.setOnClickListener(clickListener);
        spTimeText.setOnClickListener(clickListener);
        exTimeText.setOnClickListener(clickListener);
        btnHelp.setOnClickListener(clickListener);
        btnForgetMode.setOnClickListener(clickListener);
        btnPlay.setOnClickListener(clickListener);
        btnStop.setOnClickListener(clickListener);
        soundIcon.setOnClickListener(clickListener);
        btnNightMode.setOnClickListener(clickListener);
        privacyText.setOnClickListener(clickListener);
        btnShutterPlus.setOnClickListener(clickListener);
        btnShutterMinus.setOnClickListener(clickListener);
        btnEvToggle.setOnClickListener(clickListener);
        btnTracks.setOnClickListener(clickListener);
        btnMap.setOnClickListener(clickListener);
        panelBackground.setOnClickListener(clickListener);

        gpsSwitch.setOnCheckedChangeListener(new ToggleCheckListener(this, 0));

        TouchDispatcher holdTouch = new TouchDispatcher(0, this);
        btnDefer.setOnTouchListener(holdTouch);
        btnShoot.setOnTouchListener(holdTouch);

        // btnConnect and btnPowerOff are the only views null-checked before a listener is
        // attached.
        for (View v : new View[]{btnConnect, btnPowerOff}) {
            if (v != null) v.setOnClickListener(clickListener);
        }

        setupSpinners();
        labelSpinner.setOnTouchListener(new SpinnerTouchListener(1, this));
        labelSpinner.setOnItemSelectedListener(new MainSpinnerListener(this, 0));
        goToSpinner.setOnItemSelectedListener(new MainSpinnerListener(this, 1));
        ndSpinner.setOnItemSelectedListener(new MainSpinnerListener(this, 2));
        updateShutterText();

        // Until the privacy preference is true, the privacy screen opens first and its result
        // arrives in onActivityResult with code 1001; after that, permissions are checked right
        // away.
        if (!settings.prefs.getBoolean("privacy_policy_accepted", false)) {
            Intent privacyIntent = new Intent(this, PrivacyActivity.class);
            privacyIntent.putExtra("is_first_run", true);
            startActivityForResult(privacyIntent, 1001);
        } else {
            checkPermissions();
        }
    }
}
