/*
 * Click handler for the track manager buttons. Mode 0 asks, showing the number of selected tracks,
 * before deleting them through a DeleteConfirmListener; mode 1 and any other mode run a
 * ShownOnMapUpdater through the executor to show or hide the selected tracks on the map.
 */
package app.callbacks;

import android.view.View;
import alert.DialogParams;
import dialogs.DialogBuilder;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import java.util.ArrayList;

public final class TrackManagerClickListener implements View.OnClickListener {
	public final int mode;
	public final TrackManagerActivity activity;

	public TrackManagerClickListener(TrackManagerActivity a, int mode) {
		this.mode = mode;
		this.activity = a;
	}

	@Override
	public final void onClick(View v) {
		TrackManagerActivity a = this.activity;
		switch (this.mode) {
			// Ask for confirmation before deleting the selected tracks
			case 0 -> {
				ArrayList<Track> tracks = a.trackAdapter.getSelectedTracks();
				// With an empty selection the click does nothing, so no dialog for zero tracks
				// appears.
				if (!tracks.isEmpty()) {
					DialogBuilder builder = new DialogBuilder(a);
					DialogParams params = builder.params;
					params.title = params.context.getText(R.string.delete_dialog_title);
					// The count fills the message's format argument.
					params.message = a.getString(R.string.delete_dialog_message, tracks.size());
					builder.setPositiveButton(R.string.action_delete, new DeleteConfirmListener(a, tracks));
					params.negativeButtonText = params.context.getText(R.string.action_cancel);
					params.negativeButtonListener = null;
					builder.create().show();
				}
			}
			case 1 -> {
				a.executor.execute(new ShownOnMapUpdater(a, true));
			}
			default -> {
				a.executor.execute(new ShownOnMapUpdater(a, false));
			}
		}
	}
}
