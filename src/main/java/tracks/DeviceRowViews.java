/*
 * A plain holder with two public TextView fields and no logic.
 */
package tracks;

import android.widget.TextView;

/**
 * Holds a row's two TextViews in the view tag, so lookups happen only once per row.
 */
public final class DeviceRowViews {
    public TextView title;
    public TextView subtitle;
}
