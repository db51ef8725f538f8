/*
 * Holds a dialog's texts, click messages and buttons, and turns them into a view tree built in
 * code. setButton records each button's text and, when a listener is given, a handler message
 * whose what is the button constant and whose obj is the listener. createContentView then reads
 * those texts and fills the Button fields, so getButton returns null before it runs. ButtonHandler
 * is bound to the main looper and receives those messages, so listeners always run on the UI
 * thread.
 */
package alert;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callbacks.ButtonClickListener;

/**
 * Builds a dialog's content in code: title, message, optional custom view and a row of buttons.
 * A button click sends the button's message (its listener) and then message 1 (dismiss) to
 * handler, see ButtonClickListener kind 3.
 */
public final class DialogController {
    /**
     * Value 1 sits apart from the button constants -1, -2 and -3 that handleMessage also switches
     * on, so the two kinds of message never collide.
     */
    public static final int MSG_DISMISS_DIALOG = 1;

    public final Context context;
    public final DialogInterface dialog;
    public final Handler handler;
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public CharSequence neutralText;
    /**
     * Null when the button has no listener; a click on it then only dismisses.
     */
    public Message positiveMessage;
    public Message negativeMessage;
    public Message neutralMessage;
    /**
     * Null until createContentView runs, and they stay null for any button whose text is null.
     */
    public Button positiveButton;
    public Button negativeButton;
    public Button neutralButton;

    public DialogController(Context context, DialogInterface dialog) {
        this.context = context;
        this.dialog = dialog;
        // The handler holds the same dialog, so listener messages are answered with this dialog as
        // their first argument.
        this.handler = new ButtonHandler(dialog);
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A null listener
     * leaves the button with only the dismiss.
     */
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // Example: which = BUTTON_NEGATIVE with a listener gives a message with what -2 and obj
        // the listener, which ButtonHandler turns into listener.onClick(dialog, -2).
        Message msg = listener == null ? null : handler.obtainMessage(which, listener);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                positiveText = text;
                positiveMessage = msg;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                negativeText = text;
                negativeMessage = msg;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                neutralText = text;
                neutralMessage = msg;
                break;
            default:
                // Any other value throws, so callers must pass one of the three button constants.
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public Button getButton(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return positiveButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return negativeButton;
            case DialogInterface.BUTTON_NEUTRAL:
                return neutralButton;
            default:
                // Unknown values give null rather than throwing, unlike setButton.
                return null;
        }
    }

    /**
     * Returns the content view: a vertical layout with the title (android.R.id.title), the message
     * (android.R.id.message) in a scroll view, the custom view, and the buttons (android.R.id.button1
     * positive, button2 negative, button3 neutral) in a row at the end.
     */
    public View createContentView() {
        // All sizes go through dp, so at density 2.0 this padding is 48 pixels.
        int padding = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(20), 0, dp(8));

        // Each part is added only when set, so a dialog without a title or message has no view
        // with that id.
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setId(android.R.id.title);
            titleView.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
            titleView.setText(title);
            titleView.setPadding(padding, 0, padding, dp(12));
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setId(android.R.id.message);
            messageView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            messageView.setText(message);
            messageView.setPadding(padding, 0, padding, dp(12));
            ScrollView scroll = new ScrollView(context);
            scroll.addView(messageView);
            // Weight lets a long message shrink to keep the buttons on screen.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The custom view is added as it is, with the same side inset as the text; a view that
        // already has a parent makes addView throw, so this method should run once per dialog.
        if (view != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(padding, 0, padding, 0);
            root.addView(view, lp);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(12), dp(4), dp(12), 0);
        // One listener instance, holding this controller, serves all three buttons.
        ButtonClickListener listener = new ButtonClickListener(3, this);
        // Added neutral, negative, positive: with the row aligned to the end, the positive button
        // lands at the far right. Each call also overwrites its Button field, so a later
        // createContentView replaces the buttons getButton returns.
        neutralButton = addButton(buttons, android.R.id.button3, neutralText, listener);
        negativeButton = addButton(buttons, android.R.id.button2, negativeText, listener);
        positiveButton = addButton(buttons, android.R.id.button1, positiveText, listener);
        // With no button texts the row is left out entirely.
        if (buttons.getChildCount() > 0) {
            root.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private Button addButton(LinearLayout row, int id, CharSequence text, View.OnClickListener listener) {
        // A null text means no button; the null is stored in the matching field, so getButton
        // returns null for it.
        if (text == null) {
            return null;
        }
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private int dp(int value) {
        // applyDimension gives a float and the cast drops the fraction: 13 dp at density 1.5 is
        // 19.5 and becomes 19 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Runs on the main thread: a button message calls its listener with the dialog and the button,
     * MSG_DISMISS_DIALOG dismisses the dialog in obj.
     */
    public static final class ButtonHandler extends Handler {
        public final DialogInterface dialog;

        public ButtonHandler(DialogInterface dialog) {
            // Tied to the main looper, so messages sent from any thread are handled on the UI
            // thread.
            super(Looper.getMainLooper());
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // For a button message obj is the listener put there by setButton, and it is
                // called with this handler's dialog and the button constant as which.
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
                    break;
                // Here obj, not the field, is the dialog dismissed, so the sender must put a
                // DialogInterface in obj or the cast throws.
                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
                    break;
                // Any other what is ignored.
                default:
                    break;
            }
        }
    }
}
