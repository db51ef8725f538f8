/*
 * Gathers a dialog's settings while it is being built and hands them to a DialogController in one
 * apply call. Title, message, the custom view and the positive and negative buttons are what reach
 * the controller.
 */
package alert;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * What a DialogBuilder collects before create(): texts, buttons, an optional custom view and
 * whether back or a touch outside closes the dialog.
 */
public final class DialogParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    /**
     * Starts true; a builder has to clear it explicitly.
     */
    public boolean cancelable = true;
    public View view;

    public DialogParams(Context context) {
        this.context = context;
    }

    /**
     * Copies the collected values into the dialog's controller; a button without text is left out.
     */
    public void apply(DialogController controller) {
        // References are copied, not the objects, so the view set here becomes the controller's
        // view.
        controller.title = title;
        controller.message = message;
        controller.view = view;
        // The text alone decides: a listener without text is dropped, while text with a null
        // listener still gives a button that only dismisses.
        if (positiveButtonText != null) {
            controller.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
        }
        if (negativeButtonText != null) {
            controller.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
        }
    }
}
