/*
 * Runnable for the track manager whose mode picks a step: saving the in-memory list, showing one
 * of two error messages, recovering an interrupted recording, or reloading the list. Mode 4 reads
 * the URI and final name kept in preferences for the current recording, closes that GPX file,
 * renames and publishes it on Android 10 and later, marks its track completed and clears both
 * keys; it then always queues mode 5. Mode 5 loads the stored tracks and posts DispatchRunnable in
 * mode 2 to the UI thread with a copy of the current list and the loaded one.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import status.TrackStatus;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TrackManagerTask implements Runnable {
	public final int mode;
	public final TrackManagerActivity activity;

	public TrackManagerTask(TrackManagerActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		TrackManagerActivity a = this.activity;
		switch (this.mode) {
			case 0 -> a.preferences.saveTracks(a.tracks);
			case 1 -> Toast.makeText(a, a.getString(R.string.error_load_tracks), Toast.LENGTH_SHORT).show();
			case 2 -> Toast.makeText(a, a.getString(R.string.error_file_operation), Toast.LENGTH_SHORT).show();
			case 3 -> a.preferences.saveTracks(a.tracks);
			case 4 -> {
				SharedPreferences prefs = a.preferences.prefs;
				String tempUri = prefs.getString("current_tracking_uri", null);
				String finalName = prefs.getString("current_tracking_final_name", null);
				// Recovery needs both keys; if either is missing nothing is repaired.
				String[] crashInfo = (tempUri != null && finalName != null) ? new String[]{tempUri, finalName} : null;
				// Close the GPX file of an interrupted recording and mark its track completed
				recovery:
				if (crashInfo != null) {
					tempUri = crashInfo[0];
					finalName = crashInfo[1];
					if (tempUri == null || finalName == null) break recovery;
					Uri fileUri = Uri.parse(tempUri);
					ContentResolver cr = a.getContentResolver();
					// Mode wa appends, so the closing tags follow the points already written; a
					// failed write is ignored and recovery goes on.
					try (OutputStream stream = cr.openOutputStream(fileUri, "wa")) {
						if (stream == null) break recovery;
						stream.write("\n\t\t</trkseg>\n".getBytes(StandardCharsets.UTF_8));
						stream.write("\t</trk>\n".getBytes(StandardCharsets.UTF_8));
						stream.write("</gpx>\n".getBytes(StandardCharsets.UTF_8));
						stream.flush();
					} catch (Exception ignored) {}
					// From Android 10 the entry gets its final name and IS_PENDING 0 makes it
					// visible to other apps; if this fails, recovery stops with both keys still
					// set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						try {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalName);
							values.put(MediaStore.MediaColumns.IS_PENDING, 0);
							cr.update(fileUri, values, null, null);
						} catch (Exception ignore) {
							break recovery;
						}
					}
					List<Track> tracks = a.preferences.loadTracks();
					for (Track track : tracks) {
						// The track is found by its temporary URI; only the first match is
						// changed.
						if (tempUri.equals(track.getFileUriString())) {
							track.setStatus(TrackStatus.COMPLETED);
							track.setFileName(finalName);
							break;
						}
					}
					a.preferences.saveTracks(tracks);
					a.preferences.prefs.edit()
							.remove("current_tracking_uri")
							.remove("current_tracking_final_name")
							.apply();
				}
				a.executor.execute(new TrackManagerTask(a, 5));
			}
			// Reload the completed tracks, leaving out the one still being recorded
			default -> {
				SharedPreferences prefs = a.preferences.prefs;
				String tempUri = prefs.getString("current_tracking_uri", null);
				String finalName = prefs.getString("current_tracking_final_name", null);
				String[] crashInfo = (tempUri != null && finalName != null) ? new String[]{tempUri, finalName} : null;
				// A track whose URI still matches the stored recording keys is left out of the
				// reloaded list.
				String crashedUri = (crashInfo != null) ? crashInfo[0] : null;
				List<Track> storedTracks = a.preferences.loadTracks();
				ArrayList<Track> loadedTracks = new ArrayList<>();
				for (Track track : storedTracks) {
					if (track.getFileUriString() != null && track.getFileUriString().equals(crashedUri)) {
						continue;
					}
					TrackStatus trackStatus = track.getStatus();
					// Tracks with no status are kept like completed ones; any other status is
					// skipped.
					if (trackStatus != TrackStatus.COMPLETED && trackStatus != null) continue;
					loadedTracks.add(track);
				}
				ArrayList<Track> currentTracks = new ArrayList<>(a.tracks);
				a.runOnUiThread(new DispatchRunnable(a, currentTracks, loadedTracks, 2));
			}
		}
	}
}
