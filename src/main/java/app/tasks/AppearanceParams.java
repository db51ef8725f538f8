/*
 * Builds one shared set of colour-appearance parameters, DEFAULT, once when the class loads, from
 * the white point, RGB matrix and background luminance held by AppearanceConstants. The static
 * block turns the white point into RGB channels and derives the background, adaptation and
 * induction factors from them. It then hands these values to the constructor, which only stores
 * them.
 */
package app.tasks;

public final class AppearanceParams {
    public static final AppearanceParams DEFAULT;
    public final float backgroundRatio;
    public final float chromaticInduction;
    public final float adaptationRoot;
    public final float zFactor;
    public final float nbb;
    public final float luminanceAdaptation;
    public final float achromaticResponse;
    public final float surroundFactor;
    /**
     * The array is stored by reference, not copied, so changing its elements changes every holder
     * of the same instance, DEFAULT included.
     */
    public final float[] rgbFactors;
    public final float ncb;

    public AppearanceParams(final float backgroundRatio, final float achromaticResponse, final float nbb, final float ncb, final float surroundFactor, final float chromaticInduction, final float[] rgbFactors, final float luminanceAdaptation, final float adaptationRoot, final float zFactor) {
        this.backgroundRatio = backgroundRatio;
        this.achromaticResponse = achromaticResponse;
        this.nbb = nbb;
        this.ncb = ncb;
        this.surroundFactor = surroundFactor;
        this.chromaticInduction = chromaticInduction;
        this.rgbFactors = rgbFactors;
        this.luminanceAdaptation = luminanceAdaptation;
        this.adaptationRoot = adaptationRoot;
        this.zFactor = zFactor;
    }

    static {

        float[] whitePoint = AppearanceConstants.whitePoint;
        float adaptingLuminance = (float) (63.66197723675813 * AppearanceConstants.backgroundLuminance() / 100.0);
        float[][] matrix = AppearanceConstants.rgbMatrix;
        float surroundFactor = 0.69f;
        float chromaticInduction = 1.0f;

        float x = whitePoint[0];
        float y = whitePoint[1];
        float z = whitePoint[2];

        // Each channel is one row of rgbMatrix multiplied by the white point vector.
        float rgbR = matrix[0][0] * x + matrix[0][1] * y + matrix[0][2] * z;
        float rgbG = matrix[1][0] * x + matrix[1][1] * y + matrix[1][2] * z;
        float rgbB = matrix[2][0] * x + matrix[2][1] * y + matrix[2][2] * z;

        float backgroundRatio = AppearanceConstants.backgroundLuminance() / y;
        // With a backgroundRatio of 1, ncb and nbb are 0.725 and zFactor is 2.48; ncb shrinks as
        // the ratio grows.
        float ncb = 0.725f / (float) Math.pow(backgroundRatio, 0.2);
        float nbb = ncb;
        float zFactor = (float) Math.sqrt(backgroundRatio) + 1.48f;

        float dFactor = chromaticInduction * (1.0f - 0.2777778f * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        // dFactor is clamped to the range 0 to 1 because the factors below blend between 1 and 100
        // divided by the channel value.
        if (dFactor > 1.0) {
            dFactor = 1.0f;
        } else if (dFactor < 0.0) {
            dFactor = 0.0f;
        }

        // Each factor equals (1 - dFactor) + dFactor * 100 / channel, so a dFactor of 1 gives 100
        // / channel and a dFactor of 0 gives 1.
        float rgbFactorR = 1.0f + (dFactor * (100.0f / rgbR)) - dFactor;
        float rgbFactorG = 1.0f + (dFactor * (100.0f / rgbG)) - dFactor;
        float rgbFactorB = 1.0f + (dFactor * (100.0f / rgbB)) - dFactor;
        float[] rgbFactors = {rgbFactorR, rgbFactorG, rgbFactorB};

        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float fl = k4 * adaptingLuminance + 0.1f * (1.0f - k4) * (1.0f - k4) * (float) Math.cbrt(5.0 * adaptingLuminance);
        float adaptationRoot = (float) Math.pow(fl, 0.25);

        float[] adapted = new float[3];
        adapted[0] = (float) Math.pow(fl * rgbFactorR * rgbR / 100.0, 0.42);
        adapted[1] = (float) Math.pow(fl * rgbFactorG * rgbG / 100.0, 0.42);
        adapted[2] = (float) Math.pow(fl * rgbFactorB * rgbB / 100.0, 0.42);

        float[] compressed = new float[3];
        compressed[0] = 400.0f * adapted[0] / (27.13f + adapted[0]);
        compressed[1] = 400.0f * adapted[1] / (27.13f + adapted[1]);
        compressed[2] = 400.0f * adapted[2] / (27.13f + adapted[2]);

        // Red counts twice, green once and blue at 0.05, and the sum is then scaled by nbb.
        float achromaticResponse = (0.05f * compressed[2] + (2.0f * compressed[0] + compressed[1])) * nbb;

        // fl, the luminance adaptation factor, fills the luminanceAdaptation slot.
        DEFAULT = new AppearanceParams(backgroundRatio, achromaticResponse, nbb, ncb, surroundFactor, chromaticInduction, rgbFactors, fl, adaptationRoot, zFactor);
    }
}
