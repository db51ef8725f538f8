package app.callbacks;

import android.content.DialogInterface;

import com.talterel.ppa.activity.MainActivity;

/**
 * {@link DialogInterface.OnClickListener} implementation for the {@link MainActivity}.
 *
 * <p>This class responds to button clicks in dialogs such as:
 * <ul>
 *     <li>Stopping the services</li>
 *     <li>Checking the permissions</li>
 * </ul>
 *
 * <p>It can be reused by differentiating behavior via the {@code kind} property.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;  // Distinction between the different usage cases
    public final MainActivity activity;

    /**
     * Constructor for the MainDialogClickListener.
     * <p>
     * Depending on the {@code kind}, a different behavior on action click is assigned.
     *
     * @param activity as per MainActivity
     * @param kind     The operating mode, which determines the click activity
     */
    public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Only kind decides the action and which is ignored, so this listener must be attached only to
     * the button meant to trigger it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Case 0: Stop the services
                activity.stopServices();
                break;
            }
            // Any kind other than 0 checks the permissions.
            default: {
                // Case default: Check the permissions
                activity.checkPermissions();
            }
        }
    }
}
