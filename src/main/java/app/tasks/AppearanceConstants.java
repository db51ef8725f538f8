/*
 * Holds fixed inputs for a colour appearance model: a white point, a matrix from XYZ to cone
 * responses, and the luminance of a mid-grey background, computed from L* by the CIELAB inverse.
 * It also declares the two callbacks a subclass implements: success with a Typeface, or failure
 * with a code.
 */
package app.tasks;

import android.graphics.Typeface;

/**
 * The standard viewing conditions the appearance model starts from (D65 white, the XYZ to cone
 * response matrix, a mid-grey background), and the callback a typeface request reports to.
 */
public abstract class AppearanceConstants {
    /** D65 white point in XYZ, Y scaled to 100. */
    public static final float[] whitePoint = {95.047f, 100.0f, 108.883f};

    /** Converts XYZ into cone responses (rows R, G, B). */
    public static final float[][] rgbMatrix = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /**
     * Relative luminance Y (0 to 100) of a background at L* 50, about 18.42.
     */
    public static float backgroundLuminance() {
        // Inverts L* = 116 f(Y) - 16 for L* 50: ft is 66/116, about 0.5690, and its cube is about
        // 0.1842.
        double ft = (50.0 + 16.0) / 116.0;
        double ft3 = ft * ft * ft;
        // The cube is compared with the CIELAB threshold 216/24389, about 0.008856; 0.1842 is
        // above it, so y is 0.1842 and the result is 18.42. Very dark L* values would take the
        // linear branch.
        double y = ft3 > 216.0 / 24389.0 ? ft3 : (116.0 * ft - 16.0) / (24389.0 / 27.0);
        return (float) (100.0 * y);
    }

    public abstract void onTypefaceReady(Typeface typeface);

    /** reason is the font request's failure code. */
    public abstract void onTypefaceFailed(int reason);
}
