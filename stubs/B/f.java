// Stand-in for ContextCompat's colour lookup: J(ctx, id) is the colour resource in ctx's theme.
package B;

import android.content.Context;

public final class f {
    public static int J(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
