/*
 * Decorates another KeyListener. Backspace and forward-delete presses are first offered to
 * DiffCallback.handleDeleteKey. Every other callback, and any delete press the helper does not
 * handle, goes to the wrapped listener.
 */
package input;

import helpers.DiffCallback;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import helpers.EditHelper;

public final class EmojiKeyListener implements KeyListener {
    public final KeyListener mKeyListener;
    public final EditHelper mHelper;

    public EmojiKeyListener(KeyListener keyListener) {
        mKeyListener = keyListener;
        mHelper = new EditHelper(21);
    }

    /**
     * Meta state handling is left entirely to the wrapped listener.
     */
    @Override
    public final void clearMetaKeyState(View view, Editable content,
                                  int states) {
        mKeyListener.clearMetaKeyState(view, content, states);
    }

    @Override
    public final int getInputType() {
        return mKeyListener.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable content,
                             int keyCode, KeyEvent event) {
        boolean handled = false;
        // DEL passes false and FORWARD_DEL passes true, so the helper can tell the two keys apart;
        // any other key code skips the helper.
        if ((keyCode == KeyEvent.KEYCODE_DEL && DiffCallback.handleDeleteKey(content, event, false))
                || (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && DiffCallback.handleDeleteKey(content, event, true))) {
            // After a handled delete, transient meta state such as a one-shot shift is reset, as
            // it would be after a normal key press.
            MetaKeyKeyListener.adjustMetaAfterKeypress(content);
            handled = true;
        }
        // Short-circuit: once the helper has handled the key, the wrapped listener never sees it.
        if (handled || mKeyListener.onKeyDown(view, content, keyCode, event)) {
            handled = true;
        }
        return handled;
    }

    @Override
    public final boolean onKeyOther(View view, Editable content,
                              KeyEvent event) {
        return mKeyListener.onKeyOther(view, content, event);
    }

    @Override
    public final boolean onKeyUp(View view, Editable content, int keyCode,
                           KeyEvent event) {
        return mKeyListener.onKeyUp(view, content, keyCode, event);
    }
}
