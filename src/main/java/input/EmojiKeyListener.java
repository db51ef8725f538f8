package input;

import helpers.DiffCallback;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import helpers.EditHelper;

// implements KeyListener
public final class EmojiKeyListener implements KeyListener {
    public final KeyListener mKeyListener;
    public final EditHelper mHelper;

    /**
     * Decorates another KeyListener. Only delete and forward-delete handling is added, and every
     * other call is forwarded unchanged.
     */
    public EmojiKeyListener(KeyListener keyListener) {
        EditHelper helper = new EditHelper(21);
        mKeyListener = keyListener;
        mHelper = helper;
    }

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
        // 67 is the delete key, 112 the forward-delete key
        if ((keyCode == 67 && DiffCallback.handleDeleteKey(content, event, false))
                || (keyCode == 112 && DiffCallback.handleDeleteKey(content, event, true))) {
            // After a delete handled here, meta state is adjusted as after any normal keypress.
            MetaKeyKeyListener.adjustMetaAfterKeypress(content);
            handled = true;
        }
        // Short-circuits, so once the delete was handled above, the wrapped listener never sees
        // this key down.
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
