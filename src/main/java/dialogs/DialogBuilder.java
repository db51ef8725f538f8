/*
 * Stores a dialog's settings in a DialogParams. create() then builds a PopupDialog and hands those
 * settings to its controller.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;

import alert.DialogParams;

/**
 * Collects a dialog's texts and buttons in params, then create() makes the PopupDialog.
 */
public final class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        this.params = new DialogParams(context);
    }

    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        params.positiveButtonText = params.context.getText(textId);
        params.positiveButtonListener = listener;
        return this;
    }

    public PopupDialog create() {
        PopupDialog dialog = new PopupDialog(params.context);
        // The params are applied before the dialog is returned, so everything set on the builder
        // is in place before show().
        params.apply(dialog.controller);
        if (params.title != null) {
            dialog.setTitle(params.title);
        }
        dialog.setCancelable(params.cancelable);
        // Outside touches cancel only a cancelable dialog. A dialog that is not cancelable keeps
        // the Dialog default.
        if (params.cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }
}
