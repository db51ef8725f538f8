// Stand-in for HtmlCompat.fromHtml over the framework's Html.fromHtml.
package androidx.core.text;

import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {
    public static final int FROM_HTML_MODE_LEGACY = Html.FROM_HTML_MODE_LEGACY;

    public static Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter,
            Html.TagHandler tagHandler) {
        // Lacks HtmlCompat's pre-API-24 path, which ignores flags.
        return Html.fromHtml(source, flags, imageGetter, tagHandler);
    }
}
