/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.views;

import android.app.WallpaperColors;

/**
 * A full screen layer drawn over the wallpaper: the launcher's scrim (all apps) and the app's
 * background view (R.id.background_blur_view) both are one.
 */
public interface Scrim {
    /** 0 shows none of the layer, 1 all of it. */
    void setProgress(float progress);

    /** Redraws from the current wallpaper. */
    void updateBitmap();

    void onWallpaperColorsChanged(WallpaperColors colors);
}
