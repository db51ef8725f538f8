/*
 * One selection listener whose mode decides how the data object is read: mode 0 treats it as the
 * track detail activity and stores the chosen position as the track's color index, mode 1 as a
 * popup window whose list selection is unhidden, and any other mode as a search view that receives
 * the position.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;

import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.entity.Track;


public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	public final int mode;
	public final Object data;

	public SpinnerSelectionListener(int mode, Object data) {
		this.mode = mode;
		this.data = data;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (this.mode) {
			case 0 -> {
				// The cast must match the mode; a mismatched data object throws
				// ClassCastException.
				TrackDetailActivity a = (TrackDetailActivity) this.data;
				Track track = a.track;
				if (track != null)
					track.setColorIndex(position);
			}
			case 1 -> {
				// Nothing is done for an invalid position.
				if (position != AdapterView.INVALID_POSITION) {
					ListPopupWindow popup = (ListPopupWindow) this.data;
					DropDownListView dropDownList = popup.mDropDownList;
					if (dropDownList != null)
						dropDownList.setListSelectionHidden(false);
				}
			}
			default -> ((SearchView) this.data).onItemSelected(position);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		switch (this.mode) {
			case 0 -> {}
			case 1 -> {}
			default -> {}
		}
	}
}
