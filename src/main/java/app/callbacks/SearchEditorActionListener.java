package app.callbacks;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.utils.expProgram;
import dialogs.PopupDialog;

/**
 * Listener for handling input fields in dialogs.
 * <p>
 * The entered text is passed on, together with the mode, to a background task.
 * <p>
 * The action is executed either by pressing "Done" on the keyboard
 * or by confirming with the Enter key.
 */
public final class SearchEditorActionListener implements TextView.OnEditorActionListener {

    // Reference to the main activity for UI interactions and program data
    public final MainActivity activity;

    // Mode passed on to the value update task
    public final int actionId;

    // Reference to the dialog to be closed after the action is completed
    public final PopupDialog dialog;

    /**
     * Constructor for SearchEditorActionListener.
     *
     * @param activity MainActivity instance
     * @param actionId Input mode
     * @param dialog   The corresponding dialog
     */
    public SearchEditorActionListener(MainActivity activity, int actionId, PopupDialog dialog) {
        this.activity = activity;
        this.actionId = actionId;
        this.dialog = dialog;
    }

    /**
     * The parameter actionId is the IME action and hides the field of the same name; the mode
     * passed on must be read as this.actionId.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        expProgram p = MainActivity.currentProgram;
        boolean consumed = false;
        // Done from the keyboard, or Enter on key down only, so one press does not fire on both
        // down and up. event is null for plain IME actions.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            String value = activity.inputField.getText().toString();  // Nimmt den Text aus dem EditText und sendet in der jeweils erforderlichen Funktionsweise

            // The text is not trimmed, so whitespace alone is still submitted; empty input only
            // closes the dialog.
            if (!value.isEmpty()) {
                // Submits the task asynchronously to the Executor
                ProgramValueUpdater syncTaskValue = new ProgramValueUpdater(activity, value, this.actionId);
                activity.scheduler.execute(syncTaskValue);
            }
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);

            // Dismiss the dialog after submission
            dialog.dismiss();
            consumed = true;
        }
        return consumed;  // Return whether the event was consumed
    }
}
