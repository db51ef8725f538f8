/*
 * Wraps Handler.createAsync, available from API 28, so callers get a handler on any looper whose
 * messages are marked asynchronous.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Handlers whose messages are not held back by the looper's sync barriers (API 28+).
 */
public final class AsyncHandlers {
    /**
     * Static helpers only, so no instance is ever made.
     */
    private AsyncHandlers() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
