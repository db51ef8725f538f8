/*
 * Click listener for a track row's checkbox. It copies the box's new checked state into the
 * adapter's selection map, under the position captured at bind time. It then asks the owning
 * activity, when there is one, to update its buttons.
 */
package tracks;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;

import com.talterel.ppa.activity.TrackManagerActivity;

public final class SelectionChangeListener implements View.OnClickListener {
    public final TrackListAdapter adapter;
    public final TrackViewHolder holder;
    /**
     * Position captured when the row was bound; selection is keyed by position, not by track.
     */
    public final int position;

    public SelectionChangeListener(TrackListAdapter adapter, TrackViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        TrackListAdapter trackListAdapter = this.adapter;
        CheckBox checkBox = this.holder.checkBox;
        int adapterPosition = this.position;
        trackListAdapter.getClass();
        boolean isChecked = checkBox.isChecked();
        SparseBooleanArray selected = trackListAdapter.selected;
        // Unchecked positions are deleted rather than stored as false, so the map holds only
        // checked positions.
        if (isChecked) {
            selected.put(adapterPosition, true);
        } else {
            selected.delete(adapterPosition);
        }
        TrackManagerActivity activity = trackListAdapter.activity;
        if (activity != null) {
            activity.updateButtons();
        }
    }
}
