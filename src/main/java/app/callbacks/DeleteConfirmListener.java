/*
 * Positive button of the batch delete dialog: it hands the tracks captured when the dialog was
 * built to a TrackBatchTask in mode 1, run through the activity's executor.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import java.util.ArrayList;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public final TrackManagerActivity activity;
	public final ArrayList<Track> tracks;

	public DeleteConfirmListener(TrackManagerActivity activity, ArrayList<Track> tracks) {
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TrackManagerActivity a = this.activity;
		a.executor.execute(new TrackBatchTask(a, tracks, 1));
	}
}
