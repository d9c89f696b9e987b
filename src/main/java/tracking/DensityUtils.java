/*
 * One static helper scales a pixel count by the context's display density; it returns the value
 * unchanged when there is no context or no positive density.
 */
package tracking;

import android.content.Context;

/** Pixel to dp conversion with the screen density of the given context. */
public final class DensityUtils {
    private DensityUtils() {}

    /** px in dp, rounded; without a context the pixels are returned unchanged. */
    public static int toDp(Context context, int px) {
        if (context == null) {
            return px;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest dp: 300 px at density 2.0 gives 150, and 5 px at density 3.0
        // gives 1.67, which rounds to 2.
        return density > 0 ? Math.round(px / density) : px;
    }
}
