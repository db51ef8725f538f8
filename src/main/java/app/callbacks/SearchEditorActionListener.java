package app.callbacks;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talterel.ppa.activity.MainActivity;
import dialogs.PopupDialog;

/**
 * Listener for handling input fields in dialogs.
 * <p>
 * The entered text is passed on, together with the field code, to a background task.
 * <p>
 * The action is executed either by pressing "Done" on the keyboard
 * or by confirming with the Enter key.
 */
public final class SearchEditorActionListener implements TextView.OnEditorActionListener {

    // Reference to the main activity for UI interactions and program data
    public final MainActivity activity;

    // Field code passed on to the value update task (0 DlTime, 1 Loops, 2 SpTime, 3 ExTime)
    public final int field;

    // Reference to the dialog to be closed after the action is completed
    public final PopupDialog dialog;

    /**
     * Constructor for SearchEditorActionListener.
     *
     * @param activity MainActivity instance
     * @param field    Field code of the value being edited
     * @param dialog   The corresponding dialog
     */
    public SearchEditorActionListener(MainActivity activity, int field, PopupDialog dialog) {
        this.activity = activity;
        this.field = field;
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Done from the keyboard, or Enter on key down only, so one press does not fire on both
        // down and up. event is null for plain IME actions.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            String value = activity.inputField.getText().toString();  // Takes the text from the EditText and passes it on for the field being edited

            // The text is not trimmed, so whitespace alone is still submitted; empty input only
            // closes the dialog.
            if (!value.isEmpty()) {
                // Submits the task asynchronously to the Executor
                ProgramValueUpdater updater = new ProgramValueUpdater(activity, value, field);
                activity.scheduler.execute(updater);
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
