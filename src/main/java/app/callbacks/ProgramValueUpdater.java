/*
 * Runs one of two jobs set by the constructor. Mode 0 turns a text into a non-negative number and
 * stores it in one field of the current entry of MainActivity.programs. It then saves the whole
 * list as JSON in preferences and reports the outcome on the UI thread through ActivityRunnable
 * codes 5 to 8. Mode 1 hands payload to the activity's result registry under code.
 */
package app.callbacks;

import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.utils.ConfigManager;
import com.talterel.ppa.utils.expProgram;

import java.io.Serializable;

/**
 * Updates a value of the current program (mode 0) or delivers a result (mode 1).
 */
public final class ProgramValueUpdater implements Runnable {

    public final int mode;
    public final Object target;
    public final Serializable payload;
    public final int code;

    /**
     * Creates a ProgramValueUpdater.
     */
    public ProgramValueUpdater(MainActivity target, String newValue, int field) {
        mode = 0;
        this.target = target;
        payload = newValue;
        code = field;
    }

    /**
     * Creates a ProgramValueUpdater.
     */
    public ProgramValueUpdater(androidx.activity.ComponentActivity activity, int index, Serializable result) {
        mode = 1;
        target = activity;
        code = index;
        payload = result;
    }

    /**
     * Runs the Runnable.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String newValue = (String) payload;
                MainActivity activity = (MainActivity) target;
                int num;
                try {
                    // Negative input becomes 0; text that is not an integer goes to the catch and
                    // reports code 8 with nothing saved.
                    num = Integer.parseInt(newValue);
                    if (num < 0) {
                        num = 0;
                    }
                    expProgram prog = (expProgram) MainActivity.programs.get(MainActivity.currentProgramIndex);
                    
                    // The SpTime (code 2) has to stay above the ExTime (code 3)
                    if (code == 2 && num <= prog.getExTime()) {
                        // Rejected values are not stored: with ExTime 10, SpTime 10 reports code 5
                        // while 11 passes, and with SpTime 10, ExTime 10 reports code 6.
                        activity.runOnUiThread(new ActivityRunnable(activity, 5));
                        return;
                    }
                    if (code == 3 && prog.getSpTime() <= num) {
                        activity.runOnUiThread(new ActivityRunnable(activity, 6));
                        return;
                    }

                    // A code outside 0 to 3 changes no field but still saves the list and reports
                    // code 7.
                    switch (code) {
                        case 0:
                            prog.setDlTime(num);
                            break;
                        case 1:
                            // Loops is stored as text, so the parsed and clamped number is turned
                            // back into a string.
                            prog.setLoops(String.valueOf(num));
                            break;
                        case 2:
                            prog.setSpTime(num);
                            break;
                        case 3:
                            prog.setExTime(num);
                            break;
                    }
                    ConfigManager settings = activity.settings;
                    // The full programs list is serialized, not only the changed entry, and
                    // written under the key exp_programs_gson.
                    String json = settings.gson.toJson(MainActivity.programs);
                    settings.prefs.edit().putString("exp_programs_gson", json).apply();
                    activity.runOnUiThread(new ActivityRunnable(activity, 7));
                } catch (NumberFormatException e) {
                    activity.runOnUiThread(new ActivityRunnable(activity, 8));
                }
                return;
            default:
                ((androidx.activity.ComponentActivity) target).mActivityResultRegistry.dispatchResult(code, payload);

        }
    }
}
