package tracks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;

import devices.DeviceEntry;

import java.util.ArrayList;

/**
 * List adapter that shows each DeviceEntry as a title and subtitle row.
 */
public final class TwoLineAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final ArrayList items;

    public TwoLineAdapter(MainActivity context, ArrayList items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        ArrayList arrayList = this.items;
        // A null list counts as empty rather than failing.
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        DeviceEntry deviceEntry;
        TrackRowViews rowViews;
        // Only new rows are inflated. Recycled rows reuse the TrackRowViews cached in their tag
        // instead of calling findViewById again.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_device, viewGroup, false);
            rowViews = new TrackRowViews();
            rowViews.title = (TextView) view.findViewById(R.id.device_name);
            rowViews.subtitle = (TextView) view.findViewById(R.id.device_address);
            view.setTag(rowViews);
        } else {
            rowViews = (TrackRowViews) view.getTag();
        }
        Object obj = this.items.get(i);
        // A null entry leaves the recycled row showing its previous text.
        if (obj != null) {
            deviceEntry = (DeviceEntry) obj;
            rowViews.title.setText(deviceEntry.name);
            rowViews.subtitle.setText(deviceEntry.address);
        }
        return view;
    }
}
