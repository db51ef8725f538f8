/*
 * Sets the shown-on-map flag of every selected track to one value, saves the full track list when
 * a changed row was found, and then posts a TrackBatchTask in mode 0 to the UI thread with the
 * changed row positions so it refreshes them and clears the selection.
 */
package app.callbacks;

import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import java.util.ArrayList;
import java.util.Iterator;

public final class ShownOnMapUpdater implements Runnable {
	public final TrackManagerActivity activity;
	public final boolean showOnMap;

	public ShownOnMapUpdater(TrackManagerActivity activity, boolean showOnMap) {
		this.activity = activity;
		this.showOnMap = showOnMap;
	}

	@Override
	public final void run() {
		ArrayList<Integer> changedIndices = new ArrayList<>();
		ArrayList<Track> selectedTracks = activity.trackAdapter.getSelectedTracks();
		ArrayList<Track> allTracks = activity.tracks;
		Iterator<Track> itSelected = selectedTracks.iterator();
		while (itSelected.hasNext()) {
			Track track = itSelected.next();
			if (track.isShownOnMap() != this.showOnMap) {
				track.setShownOnMap(this.showOnMap);
				int index = allTracks.indexOf(track);
				// A track missing from the full list still gets its flag, but no row refresh, and
				// on its own does not trigger a save.
				if (index != -1) changedIndices.add(index);
			}
		}
		if (!changedIndices.isEmpty()) {
			activity.preferences.saveTracks(allTracks);
		}
		activity.runOnUiThread(new TrackBatchTask(activity, changedIndices, 0));
	}
}
