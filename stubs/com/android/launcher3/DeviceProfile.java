/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.androidx.utils.LeanSettings;

/** The grid as laid out on the current screen size and orientation. */
public class DeviceProfile {
    public interface OnDeviceProfileChangeListener {
        void onDeviceProfileChanged(DeviceProfile dp);
    }

    public final InvariantDeviceProfile inv;
    public final boolean isLandscape;
    public final boolean isTablet;
    public final int iconSizePx;
    public final int allAppsLeftRightPadding;
    public final int numShownAllAppsColumns;
    public final int numAllAppsRows;

    public DeviceProfile(Context context, InvariantDeviceProfile inv) {
        this.inv = inv;
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTablet = config.smallestScreenWidthDp >= 600;
        iconSizePx = inv.iconSizePx;
        allAppsLeftRightPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm));
        // All apps uses the drawer settings' grid and publishes it for the settings screen.
        SharedValues.allAppsNumCols = LeanSettings.getAllAppsGridColumns(SharedValues.mBaseAllAppsNumCols);
        SharedValues.allAppsNumRows = numAllAppsRows = LeanSettings.getAllAppsGridRows(SharedValues.mBaseAllAppsNumRows);
        // A phone on its side has room for more columns in all apps.
        numShownAllAppsColumns = isVerticalBarLayout() ? SharedValues.allAppsNumCols + 2 : SharedValues.allAppsNumCols;
    }

    /** A phone in landscape puts its bars at the side. */
    public boolean isVerticalBarLayout() {
        return isLandscape && !isTablet;
    }
}
