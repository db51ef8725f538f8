/*
 * Holds a kind and a target. The four list-update methods always cast target to RecyclerAdapter
 * and forward to the matching notify call on its observable, so they work only with an adapter as
 * target. Positions, counts and payloads are passed on unchanged.
 */
package helpers;

import recycler.RecyclerAdapter;

/**
 * A callback whose target depends on kind: 21 passes list updates on to a RecyclerAdapter's
 * observable; the emoji loader kind keeps the Context it loads with in target.
 */
public final class SharedCallback {
    public final int kind;
    public final Object target;

    public SharedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onInserted(int position, int count) {
        ((RecyclerAdapter<?>) target).observable.notifyItemRangeInserted(position, count);
    }

    public void onRemoved(int position, int count) {
        ((RecyclerAdapter<?>) target).observable.notifyItemRangeRemoved(position, count);
    }

    public void onMoved(int fromPosition, int toPosition) {
        ((RecyclerAdapter<?>) target).observable.notifyItemMoved(fromPosition, toPosition);
    }

    public void onChanged(int position, int count, Object payload) {
        ((RecyclerAdapter<?>) target).observable.notifyItemRangeChanged(position, count, payload);
    }
}
