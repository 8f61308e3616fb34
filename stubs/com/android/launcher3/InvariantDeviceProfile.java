/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.launcher3.util.MainThreadInitializedObject;
import com.welrovan.smart.android.beta.settings.AppSettings;

/** The grid: rows and columns of the workspace, hotseat size and icon size. */
public class InvariantDeviceProfile {
    public static final MainThreadInitializedObject<InvariantDeviceProfile> INSTANCE =
            new MainThreadInitializedObject<>(InvariantDeviceProfile::new);

    public final int numRows;
    public final int numColumns;
    public final int numHotseatIcons;
    /** The dock cell of the all-apps button: the middle one. */
    public final int hotseatAllAppsCell;
    public final int iconSizePx;
    /** Label size in sp. */
    public final float iconTextSize;

    /**
     * Phones get 4 columns by 5 rows; screens 600dp wide and up get 6 by 6. Icons and labels are
     * scaled by the icon size settings.
     */
    public InvariantDeviceProfile(Context context) {
        Configuration config = context.getResources().getConfiguration();
        boolean large = config.smallestScreenWidthDp >= 600;
        numColumns = large ? 6 : 4;
        numRows = large ? 6 : 5;
        numHotseatIcons = numColumns;
        hotseatAllAppsCell = numHotseatIcons / 2;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        AppSettings settings = AppSettings.get(context);
        iconSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, large ? 64 : 54, dm)
                * settings.getIconSizeModifier());
        iconTextSize = 12f * settings.getIconTextSizeModifier();
    }

    public static InvariantDeviceProfile getInstance(Context context) {
        return INSTANCE.get(context);
    }

    /** The number of icons the hotseat holds. */
    public static int getHotSeatIconSize(Context context) {
        return INSTANCE.get(context).numHotseatIcons;
    }
}
