package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;

/**
 * Listener for renaming a preset item.
 * <p>
 * This listener is responsible for:
 * - Renaming an existing preset item (program) and updating the list.
 * <p>
 * It is usually attached to a dialog's "Save" button where the user enters a new name.
 */
public final class RenameItemListener implements DialogInterface.OnClickListener {

    // Reference to the main activity for UI interactions and program data
    public final MainActivity activity;

    // Input field in the dialog containing the new name
    public final EditText input;

    // Position of the item in the list that will be renamed
    public final int position;

    /**
     * Constructor for RenameItemListener.
     *
     * @param activity MainActivity instance (for UI and data access)
     * @param input    EditText field containing the new name
     * @param position Position of the item in the list
     */
    public RenameItemListener(MainActivity activity, EditText input, int position) {
        this.activity = activity;
        this.input = input;
        this.position = position;
    }

    /**
     * Stores the trimmed name at position in MainActivity.presetLabels and refreshes labelAdapter.
     * Blank input or a name equal to the current label changes nothing and shows no toast.
     * position must still be a valid index into presetLabels, otherwise get throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Create name from input and remove leading/trailing spaces
        String newName = input.getText().toString().trim();
        // Only store if name is not empty and differs from the current label
        if (!newName.isEmpty() && !newName.equals(MainActivity.presetLabels.get(position))) {
            MainActivity.presetLabels.set(position, newName);
            // The adapter must be notified after the set so the list shows the new label.
            activity.labelAdapter.notifyDataSetChanged();
            Toast.makeText(activity.appContext, activity.getString(R.string.msg_preset_renamed), Toast.LENGTH_SHORT).show();
        }
    }
}
