// Stand-in for RecyclerView: a ScrollView holding one LinearLayout with a row per adapter item.
// On every adapter notification all rows are brought to the item count and bound again; holders
// are kept and reused, nothing is animated.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import recycler.RecyclerAdapter;
import recycler.RecyclerViewHolder;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final ArrayList<RecyclerViewHolder> holders = new ArrayList<>();
    private final SimpleItemAnimator itemAnimator = new SimpleItemAnimator();
    private LinearLayoutManager layoutManager;
    private RecyclerAdapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        layoutManager = manager;
        rows.setOrientation(manager.orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public SimpleItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public RecyclerAdapter getAdapter() {
        return adapter;
    }

    /** Shows the adapter's rows and follows its notifications. */
    public void setAdapter(RecyclerAdapter newAdapter) {
        adapter = newAdapter;
        holders.clear();
        rows.removeAllViews();
        if (newAdapter != null) {
            newAdapter.registerObserver(() -> {
                // A replaced adapter's notifications are ignored.
                if (adapter == newAdapter) refresh();
            });
            // Rows show even with no layout manager set; RecyclerView lays nothing out until it
            // has one.
            refresh();
        }
    }

    /** Creates or removes rows to match the item count, then binds every row. */
    @SuppressWarnings("unchecked")
    private void refresh() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            RecyclerViewHolder holder = holders.remove(holders.size() - 1);
            rows.removeView(holder.itemView);
        }
        while (holders.size() < count) {
            // A holder keeps the view type it was made with and is bound to later items of any
            // type; RecyclerView matches holders to types.
            RecyclerViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(holders.size()));
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int position = 0; position < count; position++) {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }
}
