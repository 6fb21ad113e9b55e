/*
 * Tints a color toward a stored overlay color by a fraction that grows with elevation, but only
 * when the feature is enabled and the color matches the stored surface color. The constructor
 * reads the flag, both colors and the display density once. calculateOverlayAlpha turns an
 * elevation into a blend fraction, and compositeOverlay applies it.
 */
package app.elevation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

public class ElevationOverlay {

    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ElevationOverlay(Context context) {
        // The fallbacks are false, 0 and 0, so a context that yields nothing leaves the overlay
        // disabled.
        enabled = w1.b_2.b(context, n1.b_2.o, false);
        overlayColor = q1.a_2.a(context, n1.b_2.n, 0);
        surfaceColor = q1.a_2.a(context, n1.b_2.l, 0);
        Resources resources = context.getResources();
        displayDensity = resources.getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int color) {
        return x.a_2.d(color, 0xFF) == surfaceColor;
    }

    /**
     * Example: elevation 8 at density 2 is 4 dp, and ln(5) ≈ 1.609. Then 4.5 × 1.609 + 2 ≈ 9.24,
     * which gives 0.092. Zero or negative elevation or density gives 0.
     */
    public float calculateOverlayAlpha(float elevation) {
        if (displayDensity <= 0 || elevation <= 0) {
            return 0.0f;
        }

        // grows logarithmically with the elevation in dp, capped at fully opaque
        float elevationDp = elevation / displayDensity;
        float factor = (float) Math.log1p(elevationDp);
        float opacity = (4.5f * factor + 2f) / 100f;

        return Math.min(opacity, 1.0f);
    }

    public int compositeOverlay(int color, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        // The input's alpha is read before blending and passed back to x.a_2.d together with the
        // blended result.
        int originalAlpha = Color.alpha(color);
        int originalColor = x.a_2.d(color, 0xFF);
        int overlaidColor = q1.a_2.f(originalColor, overlayColor, alpha);
        return x.a_2.d(overlaidColor, originalAlpha);
    }

    public int overlayIfSurface(int color, float elevation)  {
        return enabled && isSurfaceColor(color)
                ? compositeOverlay(color, elevation)
                : color;
    }

    /**
     * The stored surface color still goes through overlayIfSurface, so the result is unchanged
     * when the feature is disabled.
     */
    public int overlayForElevation(float elevation) {
        return overlayIfSurface(surfaceColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
