package app.callbacks;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talterel.ppa.activity.MainActivity;

import java.util.ArrayList;

/**
 * Spinner adapter that follows the day and night colors of {@link MainActivity}.
 */
public final class ThemedSpinnerAdapter
extends ArrayAdapter {

    public final int mode;
    public final MainActivity activity;

    /**
     * Creates a ThemedSpinnerAdapter.
     */
    public ThemedSpinnerAdapter(MainActivity activity, MainActivity context, ArrayList items, int mode) {
        
        // simple_spinner_item has a TextView root, which the TextView casts in getView and
        // getDropDownView depend on.
        super(context, android.R.layout.simple_spinner_item, items);
        
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Creates a ThemedSpinnerAdapter.
     */
    public ThemedSpinnerAdapter(MainActivity activity, MainActivity context, String[] items) {
        
        super(context, android.R.layout.simple_spinner_item, items);

        // The String[] form always uses mode 2, which takes the default styling below.
        mode = 2;
        this.activity = activity;
    }

    /**
     * Returns the themed drop-down view.
     */
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Modes 0 and 1 style drop-down rows the same way: a dark panel or white background and
        // 14sp text. Other modes keep the default text size and add padding instead.
        switch (mode) {
            case 0:
                TextView dropDownViewd = (TextView) super.getDropDownView(position, convertView, parent);
                MainActivity activityd = this.activity;
        
                // Colors are read on every call, so recycled convertView rows are recolored for
                // the current nightMode.
                dropDownViewd.setBackgroundColor(activityd.nightMode ? activityd.colorDarkPanel : Color.WHITE);
                dropDownViewd.setTextColor(activityd.nightMode ? activityd.colorLightBg : activityd.colorDarkStatus);
                dropDownViewd.setTextSize(14f);
                return dropDownViewd;
            case 1:
                TextView dropDownViewD = (TextView) super.getDropDownView(position, convertView, parent);
                MainActivity activityD = this.activity;
        
                dropDownViewD.setBackgroundColor(activityD.nightMode ? activityD.colorDarkPanel : Color.WHITE);
                dropDownViewD.setTextColor(activityD.nightMode ? activityD.colorLightBg : activityD.colorDarkStatus);
                dropDownViewD.setTextSize(14f);
                return dropDownViewD;
        }

        TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
        MainActivity activity = this.activity;
        
        dropDownView.setBackgroundColor(activity.nightMode ? activity.colorDarkPanel : Color.WHITE);
        dropDownView.setTextColor(
            activity.nightMode ? activity.colorLightBg : activity.colorDarkStatus);
        // Padding is in pixels (32 left and right, 24 top and bottom), so its visible size changes
        // with screen density.
        dropDownView.setPadding(32, 24, 32, 24);

        return dropDownView;
    }

    /**
     * Returns the themed view.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // The closed spinner changes only text color and size: 14sp for modes 0 and 1, and 12sp
        // otherwise. The background stays as the layout sets it.
        switch (mode) {
            case 0:
                TextView ti = (TextView) super.getView(position, convertView, parent);
                MainActivity a = this.activity;
                ti.setTextColor(a.nightMode ? a.colorLightBg : a.colorDarkStatus);
                ti.setTextSize(14f);
                return ti;
            case 1:
                TextView t = (TextView) super.getView(position, convertView, parent);
                MainActivity act = this.activity;
                t.setTextColor(act.nightMode ? act.colorLightBg : act.colorDarkStatus);
                t.setTextSize(14f);
                return t;
        }

        TextView t = (TextView) super.getView(position, convertView, parent);
        MainActivity activity = this.activity;
        t.setTextColor(activity.nightMode ? activity.colorLightBg : activity.colorDarkStatus);
        t.setTextSize(12f);

        return t;
    }
}
