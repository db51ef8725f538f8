/*
 * Handles touch events either for the shutter buttons of MainActivity (mode 0) or for a
 * ListPopupWindow (any other mode). In mode 0 each event works out the current shutter speed,
 * where 0 means B mode. It then drives the exposure through the activity's exposureLocked,
 * countdownRunning and shutterTimer fields together with PIO commands and sounds. A shoot press
 * starts a timed or B exposure or stops a timed one early, and a release ends a B exposure; the
 * defer button sends command 30 on press and 31 on release. Mode 0 always consumes the event,
 * while the popup mode never does.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;


/**
 * Handles the shutter buttons of {@link MainActivity} (mode 0) or touches on a popup.
 */
public final class TouchDispatcher implements View.OnTouchListener {

    public final int mode;
    public final Object target;

    /**
     * Creates a TouchDispatcher.
     */
    public TouchDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Handles onTouch event.
     */
    @Override
    public final boolean onTouch(final View view, MotionEvent event) {

        switch (mode) {
            case 0:
                final int btnId = view.getId();
                final MainActivity target = (MainActivity) this.target;
                final double currentShutterSpeed;
                if (target.evMode) {
                    // In EV mode the speed is multiplied by 2 to the power ndStops; an entry of 2
                    // s with 3 stops gives 2 × 8 = 16 s.
                    currentShutterSpeed = target.shutterSpeeds[target.shutterIndex] * (1 << target.ndStops);
                } else {
                    currentShutterSpeed = target.shutterSpeeds[target.shutterIndex];
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (btnId == R.id.deferButton) {
                        target.sendPioCommand(30);
                        if (MainActivity.soundEnabled && MainActivity.startSoundId != 0) {
                            MainActivity.soundPool.play(MainActivity.startSoundId, 1, 1, 0, 0, 1);
                        }
                    } else if (btnId == R.id.shootButton) {
                        // While countdownRunning is set, shoot presses and releases are consumed
                        // and do nothing.
                        if (target.countdownRunning) {
                            return true;
                        }
                        // A press while a B exposure is locked matches neither branch and is
                        // ignored; the release ends it.
                        if (target.exposureLocked && currentShutterSpeed > 0) {
							// Timed exposure running: stop it early
                            if (target.shutterTimer != null) {
                                target.shutterTimer.cancel();
                            }
                            target.sendPioCommand(1);
                            if (MainActivity.soundEnabled && MainActivity.finishSoundId != 0) {
                                MainActivity.soundPool.play(MainActivity.finishSoundId, 1, 1, 0, 0, 1);
                            }
                            target.updateShutterText();
                        } else if (!target.exposureLocked) {
                            // The lock is set before the timer starts, so the next press takes the
                            // early-stop branch.
                            target.exposureLocked = true;
                            if (currentShutterSpeed > 0) {
								// Countdown mode
                                target.exposureSeconds = (int) Math.round(currentShutterSpeed);
                                target.exposureMs = (int) (currentShutterSpeed * 1000.0);
                                // Any earlier timer is cancelled before a new one replaces it, so
                                // the old one does not keep updating the exposure text.
                                if (target.shutterTimer != null) {
                                    target.shutterTimer.cancel();
                                }
                                target.shutterTimer = new ExerciseTimer(target, target.exposureMs, true);
                                target.shutterTimer.start();
                            } else {
								// B mode: count up until the button is released
                                target.exposureMs = 20000000;
                                target.exposureSeconds = 0;
                                if (target.shutterTimer != null) {
                                    target.shutterTimer.cancel();
                                }
                                target.shutterTimer = new ExerciseTimer(target, target.exposureMs, false);
                                target.shutterTimer.start();
                            }
                            // PIO command 0 is sent after the timer starts, in both the timed and
                            // the B case.
                            target.sendPioCommand(0);
                            if (MainActivity.soundEnabled && MainActivity.beepSoundId != 0) {
                                MainActivity.soundPool.play(MainActivity.beepSoundId, 1, 1, 0, 0, 1);
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick runs on every release, so click handling and accessibility
                    // still see the touch this listener consumes.
                    view.performClick();
                    if (btnId == R.id.deferButton) {
                        target.sendPioCommand(31);
                    } else if (btnId == R.id.shootButton) {
                        if (target.countdownRunning) {
                            return true;
                        }
                        // Only a B exposure ends on release; a timed one keeps running until its
                        // timer finishes or the button is pressed again.
                        if (currentShutterSpeed == 0 && target.exposureLocked) {
							// B mode: stop exposure
                            target.sendPioCommand(1);
                            if (MainActivity.soundEnabled && MainActivity.finishSoundId != 0) {
                                MainActivity.soundPool.play(MainActivity.finishSoundId, 1, 1, 0, 0, 1);
                            }
                            if (target.shutterTimer != null) {
                                target.shutterTimer.cancel();
                            }
                            target.updateShutterText();
                            return true;
                        }
                    }
                }
                return true;

            default:
                int action = event.getAction();
                int x = (int) event.getX();
                // Touch coordinates are truncated to int before the bounds check against the
                // popup's width and height.
                int y = (int) event.getY();
                ListPopupWindow popup = (ListPopupWindow) this.target;
                // A down inside the popup while it is showing schedules mResizePopupRunnable after
                // 250 ms. An up removes it, so it does not run for a release within 250 ms.
                if ((action == MotionEvent.ACTION_DOWN)
                        && (popup.mPopup != null)
                        && (popup.mPopup.isShowing())
                        && (x >= 0)
                        && (x < popup.mPopup.getWidth())
                        && (y >= 0)
                        && (y < popup.mPopup.getHeight())) {
                    popup.mHandler.postDelayed(popup.mResizePopupRunnable, 250L);
        }
        // Any release removes the pending runnable, whether or not one was posted.
        if (action == MotionEvent.ACTION_UP) {
            popup.mHandler.removeCallbacks(popup.mResizePopupRunnable);
        }
        // Returning false lets the view go on handling the event.
        return false;
        }
    }
}
