/*
 * Handles the keyboard's Done action on the alias field of the track detail screen: the field's
 * trimmed text becomes the track's alias, focus leaves the field and the action is consumed.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.entity.Track;

public final class AliasEditorListener implements TextView.OnEditorActionListener {
	public final TrackDetailActivity activity;

	public AliasEditorListener(TrackDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		TrackDetailActivity a = this.activity;
		// Only Done is handled; returning false for any other action lets the view apply its
		// default behavior.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Track track = a.track;
			if (track != null) {
				EditText input = a.aliasInput;
				if (input != null) {
					String newAlias = input.getText().toString().trim();
					track.setAlias(newAlias);
				}
			}
			v.clearFocus();
			handled = true;
		}
		return handled;
	}
}
