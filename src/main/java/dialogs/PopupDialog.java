/*
 * Dialog whose theme comes from the context's alertDialogTheme attribute and whose content and
 * buttons belong to a DialogController made in the constructor. The content view is built only in
 * onCreate, which runs on the first show, so what the controller puts in that view exists only
 * from then on.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Button;

import alert.DialogController;

/**
 * The alert dialog: a framework Dialog in the theme's alert dialog style whose content the
 * controller builds. Made by DialogBuilder.create().
 */
public final class PopupDialog extends Dialog {
    public final DialogController controller;

    public PopupDialog(Context context) {
        super(context, alertTheme(context));
        // Has to come before setContentView in onCreate, because a window feature cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.controller = new DialogController(getContext(), this);
    }

    private static int alertTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(controller.createContentView());
    }

    /**
     * The button for DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, or null
     * when the dialog has none or is not shown yet.
     */
    public Button getButton(int which) {
        return controller.getButton(which);
    }
}
