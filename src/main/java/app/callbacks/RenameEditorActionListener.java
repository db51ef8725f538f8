package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import dialogs.PopupDialog;

/**
 * EditorActionListener for renaming a preset item when the Done key is pressed.
 * <p>
 * This listener is responsible for:
 * - Processing user input as a rename action (IME_ACTION_DONE)
 * - Updating the preset item name in the MainActivity list
 * - Dismissing the dialog after processing input
 */
public final class RenameEditorActionListener implements TextView.OnEditorActionListener {

    // Reference to the main activity for UI and data access
    public final MainActivity activity;

    // Input field in the dialog containing the new name
    public final EditText input;

    // Index of the preset item in the label list to be renamed
    public final int position;

    // Reference to the dialog to be dismissed after renaming
    public final PopupDialog dialog;

    /**
     * Constructor for RenameEditorActionListener.
     *
     * @param activity MainActivity instance (for UI and data access)
     * @param input    EditText field containing the new name
     * @param position Position of the preset item in the label list
     * @param dialog   PopupDialog to be dismissed after renaming
     */
    public RenameEditorActionListener(MainActivity activity, EditText input, int position, PopupDialog dialog) {
        this.activity = activity;
        this.input = input;
        this.position = position;
        this.dialog = dialog;
    }

    /**
     * Handles only IME_ACTION_DONE. A hardware Enter key arrives as IME_NULL and is not treated as
     * Done here; every other action returns false so the TextView applies its default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Checks whether the "Done" action key was pressed
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Create name from input and remove leading/trailing spaces
            String newName = input.getText().toString().trim();
            // Only store if name is not empty and differs from the current label
            if (!newName.isEmpty() && !newName.equals(MainActivity.presetLabels.get(position))) {
                // Same rule as RenameItemListener: only a non-blank, changed name is stored, and
                // position must be a valid index into presetLabels.
                MainActivity.presetLabels.set(position, newName);
                activity.labelAdapter.notifyDataSetChanged();
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_preset_renamed), Toast.LENGTH_SHORT).show();
            }
            // Close dialog after processing
            dialog.dismiss();
            // Returning true marks the action as handled; the dialog is dismissed whether or not
            // the name was stored.
            consumed = true;
        }
        return consumed;  // Return whether the event was consumed
    }
}
