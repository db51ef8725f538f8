/*
 * Wraps one row view; the adapter creates it in onCreateViewHolder and fills it in
 * onBindViewHolder.
 */
package recycler;

import android.view.View;

/**
 * Holds one row view of a {@link RecyclerAdapter}; subclasses look up the row's child views.
 */
public class RecyclerViewHolder {
    public final View itemView;

    public RecyclerViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
