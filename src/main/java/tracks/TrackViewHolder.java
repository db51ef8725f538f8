/*
 * Looks up a track row's title, subtitle, selection checkbox and visibility button once, when the
 * holder is created, so binding can set them without searching the view again.
 */
package tracks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talterel.ppa.R;

import recycler.RecyclerViewHolder;

public final class TrackViewHolder extends RecyclerViewHolder {
    public final TextView title;
    public final TextView subtitle;
    public final CheckBox checkBox;
    public final ImageButton visibilityButton;

    public TrackViewHolder(View view) {
        super(view);
        this.title = view.findViewById(R.id.text_track_title);
        this.subtitle = view.findViewById(R.id.text_track_subtitle);
        this.checkBox = view.findViewById(R.id.checkbox_track_select);
        this.visibilityButton = view.findViewById(R.id.btn_track_visibility);
    }
}
