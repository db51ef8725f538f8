/*
 * Spinner adapter that draws every row, both in the closed spinner and in its drop-down, as a
 * color swatch beside the item's text. Both view callbacks share one builder, which reuses a
 * recycled row when one is given and picks the swatch color by position.
 */
package app.callbacks;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.TrackDetailActivity;

import java.util.List;

public final class ColorSwatchAdapter extends ArrayAdapter<String> {
	public final List<String> items;
	/**
	 * Eight fixed colors; positions past the end wrap around to the start.
	 */
	public final int[] swatchColors = new int[]{
			Color.BLACK,
			Color.parseColor("#4285F4"),
			Color.parseColor("#EA4335"),
			Color.parseColor("#FBBC05"),
			Color.parseColor("#34A853"),
			Color.parseColor("#FF6D00"),
			Color.parseColor("#8E24AA"),
			Color.parseColor("#0097A7")
	};

	public ColorSwatchAdapter(TrackDetailActivity a, List<String> items) {
		super(a, R.layout.item_color_swatch, items);
		this.items = items;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	public final View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound rather than inflated again.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_color_swatch, parent, false);
		}
		View colorSwatch = convertView.findViewById(R.id.colorSwatch);
		// The modulo keeps any position in range: position 9 takes index 9 % 8 = 1.
		colorSwatch.setBackgroundColor(this.swatchColors[position % this.swatchColors.length]);
		TextView text = convertView.findViewById(R.id.colorText);
		text.setText(this.items.get(position));
		return convertView;
	}
}
