package tracks;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;

import com.talterel.ppa.activity.TrackManagerActivity;

// implements View.OnClickListener
public final class SelectionChangeListener implements View.OnClickListener {
    public final TrackListAdapter adapter;
    public final TrackViewHolder holder;
    public final int position;

    public SelectionChangeListener(TrackListAdapter trackListAdapter, TrackViewHolder trackViewHolder, int i) {
        this.adapter = trackListAdapter;
        this.holder = trackViewHolder;
        this.position = i;
    }

    /**
     * Mirrors the checkbox into the adapter's selection. Checked positions are stored as true and
     * unchecked ones are deleted, so the array holds only selected keys.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TrackListAdapter trackListAdapter = this.adapter;
        CheckBox checkBox = this.holder.checkBox;
        // The position is fixed when the row is bound and changes only on the next bind.
        int adapterPosition = this.position;
        trackListAdapter.getClass();
        boolean isChecked = checkBox.isChecked();
        SparseBooleanArray sparseBooleanArray = trackListAdapter.selected;
        if (isChecked) {
            sparseBooleanArray.put(adapterPosition, true);
        } else {
            sparseBooleanArray.delete(adapterPosition);
        }
        TrackManagerActivity mainActivity = trackListAdapter.activity;
        // Buttons refresh after every toggle. This is skipped when the adapter has no activity.
        if (mainActivity != null) {
            mainActivity.updateButtons();
        }
    }
}
