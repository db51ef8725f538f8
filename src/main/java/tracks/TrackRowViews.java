package tracks;

import android.widget.TextView;

/**
 * Holds a row's two TextViews in the view tag, so lookups happen only once per row.
 */
public final class TrackRowViews {
    public TextView title;
    public TextView subtitle;
}
