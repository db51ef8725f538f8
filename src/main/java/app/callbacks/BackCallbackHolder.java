package app.callbacks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Holds the enabled state and the registered callbacks of a back press handler.
 */
public final class BackCallbackHolder {

    public boolean enabled;
    public Function0<Unit> enabledChangedCallback;
    /**
     * CopyOnWriteArrayList lets the callbacks be iterated while others are added or removed,
     * without ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList callbacks;
    public Object owner;
    public int priority;

    /**
     * Creates a BackCallbackHolder.
     */
    public BackCallbackHolder(boolean isEnabled) {
        enabled = isEnabled;
        callbacks = new CopyOnWriteArrayList();
    }

    /**
     * Creates an enabled BackCallbackHolder.
     */
    public BackCallbackHolder(AppCompatActivity owner, int priority) {
        // This form starts enabled and takes its priority from the caller. The fragment manager
        // form starts disabled with priority 2.
        this(true);
        this.priority = priority;
        this.owner = owner;
    }

    /**
     * Creates a disabled BackCallbackHolder.
     */
    public BackCallbackHolder(FragmentManager fragmentManager) {
        this(false);
        priority = 2;
        owner = fragmentManager;
    }
}
