/*
 * Drives three one-second countdowns for MainActivity, with mode picking both tick and finish
 * behaviour. Mode 0 counts spRemaining up toward spTime with an alarm each tick and then calls
 * advanceLoop. Mode 1 blinks the scanning label. Any other mode counts dlRemaining down with an
 * alarm and then starts an exposure. All progress is kept in the activity's fields, which the
 * timer reads and changes directly.
 */
package app.callbacks;

import android.content.Intent;
import android.os.CountDownTimer;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.Prazi;

/**
 * Countdown timers of {@link MainActivity}, selected by mode.
 */
public final class MainActivityTimer extends CountDownTimer {

    public final int mode;
    public final MainActivity activity;

    /**
     * Creates a MainActivityTimer.
     */
    public MainActivityTimer(MainActivity activity, long fromMillis, int mode) {
        
        super(fromMillis, 1000L);
        
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Creates a MainActivityTimer that runs for eight seconds.
     */
    public MainActivityTimer(MainActivity activity) {
        
        // This constructor always gives mode 1, the eight-second scan window.
        super(8000L, 1000L);

        mode = 1;
        this.activity = activity;
    }

    /**
     * Handles onFinish event.
     */
    @Override
    public final void onFinish() {
        switch (mode) {
            case 0:
                activity.advanceLoop();
                return;
            case 1:
                // Only an empty scannedDevices list at the end of the window leads to the error
                // text and the Prazi screen; any found device leaves the label as it is.
                if (activity.scannedDevices.isEmpty()) {
                    activity.deviceNameText.setText(activity.getString(R.string.error_camera_not_found));
                    activity.startActivity(new Intent(activity, Prazi.class));
                }
                return;
            default:
                activity.dlTimeText.setText("0");
                // With loops at 1 or below the exposure starts with argument 1 and no further
                // loop; otherwise it starts with 0 and advanceLoop follows.
                if (activity.loops <= 1) {
                    activity.startExposure(1);
                } else {
                    activity.startExposure(0);
                    activity.advanceLoop();
                }

        }
    }

    /**
     * Handles onTick event.
     */
    @Override
    public final void onTick(long millisUntilFinished) {
        switch (mode) {
            case 0:
                int i = activity.spRemaining;
                if (i < activity.spTime) {
                    i++;
                    activity.spRemaining = i;
                    activity.spTimeText.setText(String.valueOf(i));
                }
                if (MainActivity.soundEnabled && MainActivity.alarmSoundId != 0) {
                    MainActivity.soundPool.play(MainActivity.alarmSoundId, 1, 1, 0, 0, 1);
                }
                return;
            case 1:
                // The flag flips on every tick, so the label alternates between the scanning text
                // and an empty string.
                activity.scanLabelShown = !activity.scanLabelShown;
                activity.deviceNameText.setText(activity.scanLabelShown
                        ? activity.getString(R.string.scanning)
                        : "");
                return;
            default:
                // dlRemaining is decremented before display and its start value comes from the
                // activity; starting at 5, the first tick shows 4.
                int dl = --activity.dlRemaining;
                activity.dlTimeText.setText(String.valueOf(dl));
                if (MainActivity.soundEnabled && MainActivity.alarmSoundId != 0) {
                    MainActivity.soundPool.play(MainActivity.alarmSoundId, 1, 1, 0, 0, 1);
                }

        }
    }
}
