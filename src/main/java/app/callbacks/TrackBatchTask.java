/*
 * Runnable whose mode selects a step of batch work; the list holds row positions as Integer in
 * mode 0 and Track objects otherwise. Mode 0 refreshes the given rows and clears the selection.
 * Mode 1 removes tracks from storage and deletes their files, then posts mode 2 to the UI thread,
 * which reports the count, clears the selection and starts a reload through TrackManagerTask mode
 * 5.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import tracks.TrackListAdapter;

import java.util.ArrayList;
import java.util.List;

public final class TrackBatchTask implements Runnable {
	public final int mode;
	public final TrackManagerActivity activity;
	public final ArrayList<?> tracks;

	public TrackBatchTask(TrackManagerActivity activity, ArrayList<?> tracks, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public final void run() {
		TrackManagerActivity a = this.activity;
		ArrayList<?> tracks = this.tracks;
		switch (this.mode) {
			// Refresh the changed rows, then clear the selection
			case 0 -> {
				for (Object position : tracks) {
					// Passing a payload requests a partial rebind of each changed row.
					a.trackAdapter.observable.notifyItemRangeChanged((Integer) position, 1, "payload_visibility");
				}
				TrackListAdapter adapter = a.trackAdapter;
				// Positions are copied first because clear() would lose them; each is then rebound
				// with no payload, so the whole row is redrawn.
				ArrayList<Integer> selectedIndices = new ArrayList<>();
                SparseBooleanArray selected = adapter.selected;
                for (int i = 0; i < selected.size(); i++) {
					if (selected.valueAt(i)) {
						selectedIndices.add(selected.keyAt(i));
					}
				}
				selected.clear();
				for (Integer position : selectedIndices) {
					adapter.observable.notifyItemRangeChanged(position, 1, null);
				}
				TrackManagerActivity managerActivity = adapter.activity;
				if (managerActivity != null) {
					managerActivity.updateButtons();
				}
				a.updateButtons();
			}
			// Remove the tracks from storage and delete their files
			case 1 -> {
				List<Track> tracksToDelete = a.preferences.loadTracks();
				// removeAll matches stored entries by Track equality; the list is saved before any
				// file is deleted, so a failed delete leaves the file but not its entry.
				tracksToDelete.removeAll(tracks);
				a.preferences.saveTracks(tracksToDelete);
				for (Object track : tracks) {
					String fileUri = ((Track) track).getFileUriString();
					if (fileUri != null) {
						try {
							ContentResolver cr = a.getContentResolver();
							cr.delete(Uri.parse(fileUri), null, null);
						} catch (Exception ignored) {
						}
					}
				}
				a.runOnUiThread(new TrackBatchTask(a, tracks, 2));
			}
			default -> {
				Toast.makeText(a, a.getString(R.string.success_delete_batch, tracks.size()), Toast.LENGTH_SHORT).show();
				// The selection is kept by position, so it is cleared before the shorter list is
				// shown; otherwise it would fall on the tracks that moved up.
				a.trackAdapter.selected.clear();
				a.executor.execute(new TrackManagerTask(a, 5));
			}
		}
	}
}
