// Stand-in for the back dispatcher: the most recently added enabled callback gets the press.
package androidx.activity;

import app.callbacks.BackCallbackHolder;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<BackCallbackHolder> callbacks = new ArrayList<>();

    public final void addCallback(Object owner, BackCallbackHolder callback) {
        callbacks.add(callback);
    }

    /** Returns true when an enabled callback took the press. */
    final boolean dispatch() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                // This never runs the callback, unlike AndroidX, which calls its
                // handleOnBackPressed.
                return true;
            }
        }
        return false;
    }
}
