package app.callbacks;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import compat.ResourceDrawables;
import com.talterel.ppa.activity.Help;

/**
 * Custom image getter for HTML text.
 * <p>
 * This class is responsible for loading images embedded in resources and serving them
 * as {@link Drawable} objects for Html.fromHtml() display. Images are scaled to match
 * the line height of the given TextView, ensuring consistent layout.
 * <p>
 * Purpose:
 * - Resolve image names from HTML strings
 * - Load images from drawable resources
 * - Scale images to TextView line height
 */
public final class HelpImageGetter implements Html.ImageGetter {
    // Reference to the Help activity for context and resources
    public final Help help;
    // TextView in which the images will be displayed
    public final TextView textView;

    /**
     * Constructor for HelpImageGetter.
     *
     * @param help     Help activity instance
     * @param textView TextView for which images should be scaled to line height
     */
    public HelpImageGetter(Help help, TextView textView) {
        this.help = help;
        this.textView = textView;
    }

    /**
     * Called by Html.fromHtml for each img source; the name must match a drawable resource, since
     * getIdentifier returns 0 otherwise. Returns null when nothing matches, loading fails or the
     * TextView has no line height yet. Height is the line height and width keeps the aspect ratio:
     * 48x24 at line height 30 gives 60x30. A drawable without intrinsic size reports -1, and a
     * negative width is clamped to 0.
     */
    @Override
    public Drawable getDrawable(String sourceName) {
        // Search for resource ID by name in drawable folder based on the image name
        int id = help.getResources().getIdentifier(sourceName, "drawable", help.getPackageName());
        // Return null if the resource is not found
        if (id == 0) return null;
        // Load Drawable
        Drawable drawable = ResourceDrawables.getDrawable(help, id);
        // Return null if loading failed
        if (drawable == null) return null;
        // Get the target line height of the TextView
        int lineHeight = textView.getLineHeight();
        // Return null if the line height is not available
        if (lineHeight == 0) return null;
        // Calculate the image aspect ratio
        float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        // Scale width proportionally to preserve aspect ratio
        int width = Math.max(0, (int) (lineHeight * aspectRatio));
        // Set Drawable bounds for optimal fitting within the TextView
        drawable.setBounds(0, 0, width, lineHeight);
        // Return the finished Drawable
        return drawable;
    }
}
