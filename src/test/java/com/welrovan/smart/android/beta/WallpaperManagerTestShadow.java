package com.welrovan.smart.android.beta;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only replacement of Robolectric's WallpaperManager shadow: with the android-all 15 jar of
 * this build, Robolectric's own shadow makes WallpaperManager fail to load
 * (NoClassDefFoundError android.app.wallpaper.WallpaperDescription). This one has no wallpaper
 * service: no colors, no listeners kept, wallpapers allowed.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerTestShadow {

    @Implementation
    protected void addOnColorsChangedListener(WallpaperManager.OnColorsChangedListener listener, Handler handler) {
    }

    @Implementation
    protected void removeOnColorsChangedListener(WallpaperManager.OnColorsChangedListener listener) {
    }

    @Implementation
    protected WallpaperColors getWallpaperColors(int which) {
        return null;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }
}
