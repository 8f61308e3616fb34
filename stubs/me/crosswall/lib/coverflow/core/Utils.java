// Stand-in for the crosswall coverflow library's Utils (library not served here): dp to pixel
// conversion.
package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;
import android.util.TypedValue;

public final class Utils {

    private Utils() {
    }

    /**
     * Pixels for dp on these resources' display, rounded; e.g. 75 dp at density 2 gives 150.
     */
    public static int dpToPx(Resources res, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }
}
