/*
 * Shows elapsed exposure seconds counting up on exTimeText while a one-second CountDownTimer runs,
 * then on finish sends PIO command 1, plays the finish sound when sound is on and loaded, and
 * resets the text to "0".
 */
package app.callbacks;

import android.os.CountDownTimer;

import com.talterel.ppa.activity.MainActivity;

/**
 * Counts the exposure time of {@link MainActivity} upwards.
 */
public final class CountUpTimer
extends CountDownTimer {

    public int tickCount;
    public final MainActivity activity;

    /**
     * Creates a CountUpTimer.
     */
    public CountUpTimer(MainActivity activity, long durationMs) {
        
        super(durationMs, 1000L);
        
        tickCount = 0;
        this.activity = activity;
    }

    /**
     * Handles onFinish event.
     */
    @Override
    public final void onFinish() {
        activity.sendPioCommand(1);
        if (MainActivity.soundEnabled && MainActivity.finishSoundId != 0) {
            MainActivity.soundPool.play(MainActivity.finishSoundId, 1, 1, 0, 0, 1);
        }
        activity.exTimeText.setText("0");
    }

    /**
     * Handles onTick event.
     */
    @Override
    public final void onTick(long millisUntilFinished) {
        int i = tickCount;
        // The count stops at activity.exTime; with exTime 5 the text reads 1 to 5, and later ticks
        // leave it unchanged.
        if (i < activity.exTime) {
            i++;
            tickCount = i;
            activity.exTimeText.setText(String.valueOf(i));
        }
    }
}
