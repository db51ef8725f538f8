/*
 * Routes a spinner selection to the MainActivity state that spinner controls, chosen by mode: 0
 * picks which program to load, 1 sets the current program's go-to id, and any other mode sets the
 * ND stop count. The two program modes also refuse changes while programDone or countdownRunning
 * is set; only mode 0 tells the user and reverts the spinner.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.utils.expProgram;

/**
 * Handles the selections of the spinners of {@link MainActivity}, selected by mode.
 */
public final class MainSpinnerListener
implements AdapterView.OnItemSelectedListener {

    public final int mode;
    public final MainActivity activity;


    /**
     * Creates a MainSpinnerListener.
     */
    public MainSpinnerListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Handles onItemSelected event.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                // All three modes ignore selections while spinnersReady is true.
                if (!activity.spinnersReady) {
                    // A program loads only when neither programDone nor a countdown is active.
                    if (!activity.programDone
                            && !activity.countdownRunning) {
                        // The static index is set before loading, so it is what a later refused
                        // selection reverts to.
                        MainActivity.currentProgramIndex = position;
                        activity.loadProgram(position);
                    } else if (activity.countdownRunning) {
                        Toast.makeText(
                                activity.appContext,
                                activity.getString(R.string.spinner_countdown_running),
                                Toast.LENGTH_SHORT)
                             .show();
                        // Puts the spinner back on the program in use so the shown entry matches
                        // the one still counting down. When programDone is set and no countdown
                        // runs, the selection is neither loaded nor reverted.
                        activity.labelSpinner.setSelection(MainActivity.currentProgramIndex);
                    }
                }
                return;
            case 1:
                // The size check keeps get from throwing when currentProgramIndex is past the end
                // of programs; the position is stored as text, so position 2 becomes go-to id "2".
                // Refused selections here give no toast and are not reverted.
                if (!activity.spinnersReady && !activity.programDone
                        && !activity.countdownRunning
                        && MainActivity.programs.size() > MainActivity.currentProgramIndex) {
                    ((expProgram)MainActivity.programs.get(MainActivity.currentProgramIndex))
                            .setGoToId(String.valueOf(position));
                }
                return;
            default:
                // Unlike the program modes, this one applies even while a program is done or
                // counting down.
                if (!activity.spinnersReady) {
                    // ndStops takes the raw position. TouchDispatcher uses 1 << ndStops, so
                    // position 3 means a factor of 8.
                    activity.ndStops = position;
                    // The shutter text is redrawn only in EV mode; otherwise only ndStops changes.
                    if (activity.evMode) {
                        activity.updateShutterText();
                    }
                }

        }
    }

    /**
     * Handles onNothingSelected event.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
