/*
 * Subclasses supply the item count, holder creation and binding. Notifications pass through the
 * nested AdapterObservable, whose observers are plain Runnables added by registerObserver.
 */
package recycler;

import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapter for the list view that shows rows of view holders. Every change notification, whole or
 * by range, runs each registered observer, which rebinds the rows.
 */
public abstract class RecyclerAdapter<VH extends RecyclerViewHolder> {
    public final AdapterObservable observable = new AdapterObservable();

    public abstract int getItemCount();

    /**
     * Creates the holder for a new row. Adapters with a single row type implement the one-argument
     * form, which this forwards to.
     */
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is dropped, so an adapter that overrides only the one-argument form gives
        // every row the same holder type.
        return onCreateViewHolder(parent);
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * The default of 0 for every position fits that single-type path.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public void registerObserver(Runnable onChanged) {
        // There is no duplicate check: a Runnable registered twice runs twice per notification.
        observable.observers.add(onChanged);
    }

    public final void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public final void notifyItemChanged(int position) {
        // Goes through the range path with count 1 and no payload, which ends in notifyChanged.
        observable.notifyItemRangeChanged(position, 1, null);
    }

    /**
     * The adapter's observers. The range methods carry the positions a finer view could use; the
     * observers here rebind every shown row, so each call runs all of them.
     */
    public static final class AdapterObservable {
        public final ArrayList<Runnable> observers = new ArrayList<>();

        public void notifyChanged() {
            // Iterated backwards so an observer may unregister itself while being notified.
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).run();
            }
        }

        /**
         * The arguments are ignored; the call acts as notifyChanged.
         */
        public void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyChanged();
        }

        public void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyChanged();
        }

        public void notifyItemRangeRemoved(int positionStart, int itemCount) {
            notifyChanged();
        }

        public void notifyItemMoved(int fromPosition, int toPosition) {
            notifyChanged();
        }
    }
}
