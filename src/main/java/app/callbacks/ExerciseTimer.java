package app.callbacks;

import android.os.CountDownTimer;

import com.talterel.ppa.activity.MainActivity;

/**
 * Shows the running exposure of {@link MainActivity}, counting down or up.
 */
public final class ExerciseTimer
extends CountDownTimer {

    public final boolean countDown;
    public final MainActivity activity;

    /**
     * Creates a ExerciseTimer.
     */
    public ExerciseTimer(MainActivity activity, long durationMs, boolean isCountDown) {
        
        super(durationMs, 1000L);
        
        this.activity = activity;
        countDown = isCountDown;
    }

    /**
     * Handles onFinish event.
     */
    @Override
    public final void onFinish() {
        // On finish: PIO command 1, then the finish sound, then updateShutterText.
        activity.sendPioCommand(1);
        if (MainActivity.soundEnabled && MainActivity.finishSoundId != 0) {
            MainActivity.soundPool.play(MainActivity.finishSoundId, 1, 1, 0, 0, 1);
        }
        activity.updateShutterText();
    }

    /**
     * Handles onTick event.
     */
    @Override
    public final void onTick(long millisUntilFinished) {
        if (countDown) {
            // Shows the seconds left rounded to the nearest whole second, so 2600 ms left shows 3.
            activity.exposureText.setText(String.valueOf((int)(Math.round(millisUntilFinished
                    / 1000.0D))));
        } else {
            // Counting up adds one per tick to exposureSeconds, which TouchDispatcher sets to 0
            // before a B exposure.
            int i = activity.exposureSeconds + 1;
            activity.exposureSeconds = i;
            activity.exposureText.setText(String.valueOf(i));
        }
    }
}
