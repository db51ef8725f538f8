// Stand-in for HtmlCompat.fromHtml: legacy-mode HTML with an image getter and no tag handler.
package I;

import android.text.Html;
import android.text.Spanned;

public final class j_2 {
    public static Spanned j(String html, Html.ImageGetter imageGetter) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
    }
}
