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
public final class SpinnerSelectionListener2
implements AdapterView.OnItemSelectedListener {

    public final int mode;
    public final MainActivity activity;


    /**
     * Creates a SpinnerSelectionListener2.
     */
    public SpinnerSelectionListener2(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Handles onItemSelected event.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
        switch (mode) {
            case 0:
                MainActivity target1 = this.activity;
                // All three modes ignore selections while spinnersReady is true.
                if (!target1.spinnersReady) {
                    // A program loads only when neither programDone nor a countdown is active.
                    if (!target1.programDone
                            && !target1.countdownRunning) {
                        MainActivity.currentProgramIndex = which;
                        target1.loadProgram(which);
                    } else if (target1.countdownRunning) {
                        Toast.makeText(
                                target1.appContext,
                                target1.getString(R.string.spinner_countdown_running),
                                Toast.LENGTH_SHORT)
                             .show();
                        target1.labelSpinner.setSelection(MainActivity.currentProgramIndex);
                    }
                }
                return;
            case 1:
                MainActivity target = this.activity;
                if (!target.spinnersReady && !target.programDone
                        && !target.countdownRunning
                        && MainActivity.programs.size() > MainActivity.currentProgramIndex) {
                    ((expProgram)MainActivity.programs.get(MainActivity.currentProgramIndex))
                            .setGoToId(String.valueOf(which));
                }
                return;
            default:
                MainActivity target2 = this.activity;
                if (!target2.spinnersReady) {
                    // ndStops takes the raw position. TouchDispatcher uses 1 << ndStops, so
                    // position 3 means a factor of 8.
                    target2.ndStops = which;
                    if (target2.evMode) {
                        target2.updateShutterText();
                    }
                }

        }
    }

    /**
     * Handles onNothingSelected event.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        int i = this.mode;
    }
}
