/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.icons;

import android.graphics.Bitmap;

/** An icon bitmap. */
public class BitmapInfo {
    /** Placeholder for items whose icon is not loaded yet. */
    public static final BitmapInfo LOW_RES_INFO =
            new BitmapInfo(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public final Bitmap icon;

    public BitmapInfo(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isLowRes() {
        return this == LOW_RES_INFO;
    }
}
