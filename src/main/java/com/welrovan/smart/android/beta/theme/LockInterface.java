package com.welrovan.smart.android.beta.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A lock-screen theme: named images, colours, fonts and the wallpaper. Every lookup may miss
 * (null, or the given default), and callers then use their own resources.
 */
public interface LockInterface {
    Bitmap loadBitmap(String name);

    Drawable loadDrawable(String name);

    int getColor(String name, int defaultColor);

    Typeface getDateTypeface();

    Typeface getTimeTypeface();

    Bitmap getWallpaper(Context context);

    /**
     * Shows the theme's image called name, or the app's resource def when the theme has none.
     */
    void setImageDrawable(ImageView view, String name, int def);
}
