/*
 * Shows each DeviceEntry as a two-line item_device row, with its name on the first line and its
 * address on the second. The row's views are cached in the row's tag for reuse.
 */
package tracks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;

import devices.DeviceEntry;

import java.util.ArrayList;

public final class TwoLineAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final ArrayList items;

    public TwoLineAdapter(MainActivity context, ArrayList items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so no rows are shown.
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions and change whenever the list's order changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        DeviceEntry deviceEntry;
        DeviceRowViews rowViews;
        // Only new rows are inflated. Recycled rows reuse the DeviceRowViews cached in their tag
        // instead of calling findViewById again.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_device, parent, false);
            rowViews = new DeviceRowViews();
            rowViews.title = view.findViewById(R.id.device_name);
            rowViews.subtitle = view.findViewById(R.id.device_address);
            view.setTag(rowViews);
        } else {
            rowViews = (DeviceRowViews) view.getTag();
        }
        Object obj = this.items.get(position);
        // A null entry binds nothing, leaving whatever text the row already held.
        if (obj != null) {
            deviceEntry = (DeviceEntry) obj;
            rowViews.title.setText(deviceEntry.name);
            rowViews.subtitle.setText(deviceEntry.address);
        }
        return view;
    }
}
