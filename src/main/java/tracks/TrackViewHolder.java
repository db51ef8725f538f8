package tracks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import recycler.RecyclerViewHolder;

public final class TrackViewHolder extends RecyclerViewHolder {
    public final TextView title;
    public final TextView subtitle;
    public final CheckBox checkBox;
    public final ImageButton visibilityButton;

    /**
     * Looks up the four child views once per inflated row. An id missing from the layout leaves
     * that field null.
     */
    public TrackViewHolder(View view) {
        super(view);
        this.title = (TextView) view.findViewById(2131231273);
        this.subtitle = (TextView) view.findViewById(2131231280);
        this.checkBox = (CheckBox) view.findViewById(2131230857);
        this.visibilityButton = (ImageButton) view.findViewById(2131230839);
    }
}
