/*
 * Builds spinner rows from android.R.layout.simple_spinner_item and colors each row from the
 * activity's nightMode and color fields every time a view is requested, so a reused row always
 * takes the current theme. Modes 0 and 1, from the list constructor, style both views the same way
 * with 14 sp text. Mode 2, from the array constructor, and any other mode give padded drop-down
 * rows and 12 sp text in the closed view.
 */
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
        
        // The first constructor argument supplies the theme fields, while this one is the context
        // handed to ArrayAdapter.
        super(context, android.R.layout.simple_spinner_item, items);
        
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Creates a ThemedSpinnerAdapter.
     */
    public ThemedSpinnerAdapter(MainActivity activity, MainActivity context, String[] items) {
        
        super(context, android.R.layout.simple_spinner_item, items);

        mode = 2;
        this.activity = activity;
    }

    /**
     * Returns the themed drop-down view.
     */
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {

        switch (mode) {
            case 0:
                // The cast holds because simple_spinner_item is a single TextView; the parent
                // class may reuse convertView, so colors are set again on every call.
                TextView labelRow = (TextView) super.getDropDownView(position, convertView, parent);
        
                // Night mode uses colorDropDownBgDark and colorSpinnerTextDark; day mode uses
                // white and colorSpinnerTextLight.
                labelRow.setBackgroundColor(activity.nightMode ? activity.colorDropDownBgDark : Color.WHITE);
                labelRow.setTextColor(activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
                labelRow.setTextSize(14f);
                return labelRow;
            case 1:
                TextView goToRow = (TextView) super.getDropDownView(position, convertView, parent);
        
                goToRow.setBackgroundColor(activity.nightMode ? activity.colorDropDownBgDark : Color.WHITE);
                goToRow.setTextColor(activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
                goToRow.setTextSize(14f);
                return goToRow;
        }

        // Reached for mode 2 and any mode other than 0 or 1; these drop-down rows keep the default
        // text size.
        TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
        
        dropDownView.setBackgroundColor(activity.nightMode ? activity.colorDropDownBgDark : Color.WHITE);
        dropDownView.setTextColor(
            activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
        // setPadding takes pixels, so this padding does not scale with screen density.
        dropDownView.setPadding(32, 24, 32, 24);

        return dropDownView;
    }

    /**
     * Returns the themed view.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        switch (mode) {
            case 0:
                TextView labelView = (TextView) super.getView(position, convertView, parent);
                labelView.setTextColor(activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
                labelView.setTextSize(14f);
                return labelView;
            case 1:
                TextView goToView = (TextView) super.getView(position, convertView, parent);
                goToView.setTextColor(activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
                goToView.setTextSize(14f);
                return goToView;
        }

        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(activity.nightMode ? activity.colorSpinnerTextDark : activity.colorSpinnerTextLight);
        // The closed spinner in this mode uses smaller text than the 14 sp of modes 0 and 1.
        view.setTextSize(12f);

        return view;
    }
}
