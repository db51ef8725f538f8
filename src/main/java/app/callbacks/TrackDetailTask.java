/*
 * Runnable for the track detail screen whose mode picks a step. Mode 1 parses the track's GPX file
 * into TrackStats and posts mode 2 to show them or mode 3 to report failure; mode 4 removes the
 * track from the stored list, posts mode 5 to close the screen or mode 0 to report failure, and
 * then deletes the file.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.net.Uri;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.utils.GPXParser;
import com.talterel.ppa.utils.GpxParseResult;

import java.io.IOException;
import java.io.InputStream;

public final class TrackDetailTask implements Runnable {
	public final int mode;
	public final TrackDetailActivity activity;

	public TrackDetailTask(TrackDetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@SuppressWarnings("resource")
	@Override
	public final void run() {
		TrackDetailActivity a = this.activity;
		switch (this.mode) {
			// Removing the track failed
			case 0 -> {
				Toast.makeText(a, R.string.error_delete_track, Toast.LENGTH_SHORT).show();
			}
			// Parse the track's GPX file and compute its statistics
			case 1 -> {
				try {
					ContentResolver cr = a.getContentResolver();
					Uri uri = Uri.parse(a.track.getFileUriString());
					InputStream in = cr.openInputStream(uri);
					try {
						if (in == null) {
							throw new IOException("Could not open InputStream for URI: " + a.track.getFileUriString());
						}
						GpxParseResult parseResult = GPXParser.parse(in);
						a.trackStats = new TrackStats(parseResult);
						a.runOnUiThread(new TrackDetailTask(a, 2));
					} finally {
						// The stream is closed even when parsing throws.
						if (in != null) in.close();
					}
				} catch (Exception e) {
					a.runOnUiThread(new TrackDetailTask(a, 3));
				}
			}
			case 2 -> a.showStats();
			case 3 -> {
				Toast.makeText(a, "Error parsing GPX file.", Toast.LENGTH_SHORT).show();
			}
			// Remove the track from the stored list, then delete its file
			case 4 -> {
				try {
					a.tracks.remove(a.track);
					a.preferences.saveTracks(a.tracks);
					a.runOnUiThread(new TrackDetailTask(a, 5));
				} catch (Exception e) {
					a.runOnUiThread(new TrackDetailTask(a, 0));
					// After a failed save the file is kept, since the track is still listed.
					break;
				}
				try {
					ContentResolver cr = a.getContentResolver();
					Uri uri = Uri.parse(a.track.getFileUriString());
					cr.delete(uri, null, null);
				} catch (Exception ignored) {}
			}
			default -> a.finish();
		}
	}
}
