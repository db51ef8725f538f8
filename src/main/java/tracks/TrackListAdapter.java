/*
 * Binds Track objects to rows that show a coloured title, an optional subtitle, a selection
 * checkbox and a map-visibility button, and it records which positions are checked in a
 * SparseBooleanArray. Row and visibility clicks go to TrackClickHandler. Checkbox clicks go to
 * SelectionChangeListener, which writes into that array, and getSelectedTracks later turns the
 * stored positions back into tracks.
 */
package tracks;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import recycler.RecyclerAdapter;
import recycler.RecyclerViewHolder;

import java.util.ArrayList;

public final class TrackListAdapter extends RecyclerAdapter {
    public final TrackManagerActivity activity;
    /**
     * Palette indexed by a track's colour index; entry 0, black, is also the fallback for any
     * index outside the array.
     */
    public final int[] colors;
    /**
     * Keyed by adapter position; it is filled by SelectionChangeListener and read during binding
     * and in getSelectedTracks.
     */
    public final SparseBooleanArray selected = new SparseBooleanArray();
    public final ArrayList tracks;

    public TrackListAdapter(TrackManagerActivity activity, ArrayList tracks) {
        this.colors = new int[]{Color.BLACK, Color.parseColor("#4285F4"), Color.parseColor("#EA4335"), Color.parseColor("#FBBC05"), Color.parseColor("#34A853"), Color.parseColor("#FF6D00"), Color.parseColor("#8E24AA"), Color.parseColor("#0097A7")};
        this.tracks = tracks;
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return this.tracks.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerViewHolder viewHolder, int position) {
        TrackViewHolder trackViewHolder = (TrackViewHolder) viewHolder;
        Track track = (Track) this.tracks.get(position);
        // Without an alias, the file name is the title and the subtitle is hidden.
        // With an alias, the file name moves to the subtitle.
        String title = TextUtils.isEmpty(track.getAlias()) ? track.getFileName() : track.getAlias();
        trackViewHolder.title.setText(title);
        if (TextUtils.isEmpty(track.getAlias())) {
            trackViewHolder.subtitle.setVisibility(View.GONE);
        } else {
            trackViewHolder.subtitle.setVisibility(View.VISIBLE);
            trackViewHolder.subtitle.setText(track.getFileName());
        }
        int colorIndex = track.getColorIndex();
        TextView textView = trackViewHolder.title;
        // Example: with eight colours, index 3 picks the fourth entry, while -1 or 8 falls back to
        // black.
        if (colorIndex < 0 || colorIndex >= this.colors.length) {
            textView.setTextColor(this.colors[0]);
        } else {
            textView.setTextColor(this.colors[colorIndex]);
        }
        // Restored from the map on each bind, since a recycled row may still show another
        // position's state.
        trackViewHolder.checkBox.setChecked(this.selected.get(position, false));
        trackViewHolder.visibilityButton.setImageResource(track.isShownOnMap() ? R.drawable.ic_map_shown : R.drawable.ic_map_hidden);
        // Listeners are recreated on each bind so that they hold this position and track, not
        // those of the row's previous use.
        trackViewHolder.itemView.setOnClickListener(new TrackClickHandler(this, 0, track));
        trackViewHolder.checkBox.setOnClickListener(new SelectionChangeListener(this, trackViewHolder, position));
        trackViewHolder.visibilityButton.setOnClickListener(new TrackClickHandler(this, 1, track));
    }

    @Override
    public final RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_track, viewGroup, false);
        return new TrackViewHolder(view);
    }

    /**
     * Walks the map in ascending key order, since SparseBooleanArray keeps keys sorted, so tracks
     * come out in list order. False entries and positions outside the list are skipped; with {1,
     * 5} selected and three tracks, only track 1 is returned.
     */
    public final ArrayList getSelectedTracks() {
        ArrayList selectedTracks = new ArrayList();
        int i = 0;
        while (true) {
            SparseBooleanArray selected = this.selected;
            if (i >= selected.size()) {
                return selectedTracks;
            }
            if (selected.valueAt(i)) {
                int position = selected.keyAt(i);
                if (position >= 0 && position < this.tracks.size()) {
                    selectedTracks.add((Track) this.tracks.get(position));
                }
            }
            i++;
        }
    }
}
