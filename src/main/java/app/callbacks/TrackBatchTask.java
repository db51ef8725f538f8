package app.callbacks;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import recycler.RecyclerAdapter;

import tracks.TrackListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * In mode 0 the list holds Integer row indices; in the other modes it holds Track objects. A wrong
 * element type throws ClassCastException.
 */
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
				for (Object track : tracks) {
					RecyclerAdapter adapter = a.trackAdapter;
					adapter.observable.notifyItemRangeChanged((Integer) track, 1, "payload_visibility");
				}
				TrackListAdapter adapter2 = a.trackAdapter;
				// The selected keys are copied first, because clearing the array loses them and
				// they are still needed to refresh those rows.
				ArrayList<Integer> selectedIndices = new ArrayList<>();
                SparseBooleanArray selected = adapter2.selected;
                for (int i = 0; i < selected.size(); i++) {
					if (selected.valueAt(i)) {
						selectedIndices.add(selected.keyAt(i));
					}
				}
				selected.clear();
				for (Object idx : selectedIndices) {
					adapter2.observable.notifyItemRangeChanged((Integer) idx, 1, null);
				}
				TrackManagerActivity managerActivity = adapter2.activity;
				if (managerActivity != null) {
					managerActivity.updateButtons();
				}
				a.updateButtons();
			}
			// Remove the tracks from storage and delete their files
			case 1 -> {
				List<Track> tracksToDelete = a.preferences.loadTracks();
				// Tracks are matched with Track.equals. The list is saved without them before any
				// file is deleted, so a failed delete leaves only the file behind.
				tracksToDelete.removeAll(tracks);
				a.preferences.saveTracks(tracksToDelete);
				for (Object track : tracks) {
					String fileUri = ((Track) track).getFileUriString();
					if (fileUri != null) {
						try {
							ContentResolver cr = a.getContentResolver();
							cr.delete(Uri.parse(fileUri), null, null);
						} catch (Exception e) {
							((Track) track).getFileName();
						}
					}
				}
				Runnable refreshSuccess = new TrackBatchTask(a, tracks, 2);
				a.runOnUiThread(refreshSuccess);
			}
			default -> {
				// The count is the number of tracks requested, even if some file deletes failed.
				Toast.makeText(a, a.getString(R.string.success_delete_batch, tracks.size()), Toast.LENGTH_SHORT).show();
				// The selection is kept by position, so it is cleared before the shorter list is
				// shown; otherwise it would fall on the tracks that moved up.
				a.trackAdapter.selected.clear();
				Runnable runnable = new TrackManagerTask(a, 5);
				a.executor.execute(runnable);
			}
		}
	}
}
