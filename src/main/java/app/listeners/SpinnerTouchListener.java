/*
 * Detects a long press by hand: ACTION_DOWN schedules a runnable on a main-thread handler after
 * the system long-press timeout, and moving past the touch slop, lifting or cancelling removes it.
 * If the runnable runs, onLongPress cancels the spinner's own gesture, and showRenameDialog builds
 * a dialog around an EditText holding the selected preset label, with rename listeners bound to
 * that position.
 */
package app.listeners;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import alert.DialogParams;
import app.callbacks.DispatchRunnable;
import app.callbacks.RenameEditorActionListener;
import app.callbacks.RenameItemListener;
import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import dialogs.DialogBuilder;
import dialogs.PopupDialog;

/**
 * Kind 1, on the label spinner: a long press opens the rename dialog for the preset shown. A tap
 * is left to the spinner, which opens its list.
 */
public final class SpinnerTouchListener implements View.OnTouchListener {
    public final int kind;
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Touch slop in pixels for this device: how far a finger may drift and still count as holding
     * still.
     */
    public final int touchSlop;
    public View pressedView;
    public float downX;
    public float downY;
    /** Set once the long press fired; the rest of that gesture is kept from the spinner. */
    public boolean longPressed;

    public final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    public SpinnerTouchListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset on each new gesture, so one long press never blocks the next tap.
                longPressed = false;
                pressedView = v;
                downX = event.getX();
                downY = event.getY();
                // pressedView and the down point are kept for onLongPress, which builds its cancel
                // event at the same coordinates.
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked on its own: with a slop of 16 pixels, a drift of 20 in x
                // alone cancels the long press, while 10 in x and 10 in y does not.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    handler.removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting before the timeout removes the runnable, so a short tap never opens the
                // dialog.
                handler.removeCallbacks(longPress);
                break;
            default:
                break;
        }
        // False until the long press fires, so the spinner still receives DOWN, MOVE and UP and
        // handles taps itself.
        return longPressed;
    }

    /**
     * The spinner is sent a cancel first, so it neither opens its list on release nor keeps a list
     * it opened while the finger was held.
     */
    public void onLongPress() {
        longPressed = true;
        View spinner = pressedView;
        if (spinner != null) {
            long now = SystemClock.uptimeMillis();
            // Built at the original down point with meta state 0 and handed straight to the view's
            // onTouchEvent, not dispatched through its parent.
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            spinner.onTouchEvent(cancel);
            // The event came from obtain, so it goes back to the pool once used.
            cancel.recycle();
        }
        showRenameDialog();
    }

    public void showRenameDialog() {
        MainActivity main = activity;
        int position = main.labelSpinner.getSelectedItemPosition();
        // The position is -1 when nothing is selected, and the labels may be fewer than the
        // spinner entries; either case returns without a dialog.
        if (position < 0 || position >= MainActivity.presetLabels.size()) {
            return;
        }
        String label = String.valueOf(MainActivity.presetLabels.get(position));
        EditText input = new EditText(main);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(label);
        // The cursor goes after the last character of the current name.
        input.setSelection(label.length());

        DialogBuilder builder = new DialogBuilder(main);
        DialogParams params = builder.params;
        params.title = main.getText(R.string.rename_preset_title);
        params.view = input;
        // The position is captured now, so the rename applies to the preset selected when the
        // dialog opened, even if the spinner changes meanwhile.
        builder.setPositiveButton(android.R.string.ok, new RenameItemListener(main, input, position));
        // Set on params directly; with a null listener, apply gives a Cancel button that only
        // dismisses.
        params.negativeButtonText = params.context.getText(android.R.string.cancel);
        params.negativeButtonListener = null;
        PopupDialog dialog = builder.create();
        // Attached after create because the editor listener needs the dialog object, which exists
        // only once create has run.
        input.setOnEditorActionListener(new RenameEditorActionListener(main, input, position, dialog));
        dialog.show();
        // Once the window exists, focus the field and bring up the keyboard.
        handler.postDelayed(new DispatchRunnable(main, dialog, input, 0), 150L);
    }
}
