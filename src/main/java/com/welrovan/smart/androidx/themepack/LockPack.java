package com.welrovan.smart.androidx.themepack;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.utils.Tool;

/**
 * The lock theme of a pack: its resources named "lock_" + key. The default pack (no theme
 * installed) has none, so the lock screen uses the app's own images and colours and the device
 * wallpaper.
 */
public class LockPack implements LockInterface {
    private static final String PREFIX = "lock_";
    private final BaseThemeHelper helper;

    public LockPack(BaseThemeHelper helper) {
        this.helper = helper;
    }

    /**
     * Null only when there is no helper.
     */
    public static LockInterface getLockPackFactory(BaseThemeHelper helper) {
        if (helper == null) return null;
        return new LockPack(helper);
    }

    @Override
    public Bitmap loadBitmap(String name) {
        return helper.getBitmap(PREFIX + name);
    }

    @Override
    public Drawable loadDrawable(String name) {
        return helper.getDrawable(PREFIX + name);
    }

    @Override
    public int getColor(String name, int defaultColor) {
        return helper.getColor(PREFIX + name, defaultColor);
    }

    @Override
    public Typeface getDateTypeface() {
        return helper.getTypeface(PREFIX + "date");
    }

    @Override
    public Typeface getTimeTypeface() {
        return helper.getTypeface(PREFIX + "time");
    }

    /**
     * The pack's wallpaper, else the device's; null when neither can be read.
     */
    @Override
    public Bitmap getWallpaper(Context context) {
        Bitmap bitmap = loadBitmap("wallpaper");
        if (bitmap != null) return bitmap;
        try {
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            return drawable == null ? null : Tool.drawableToBitmap(drawable);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setImageDrawable(ImageView view, String name, int def) {
        if (view == null) return;
        Drawable drawable = loadDrawable(name);
        if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            view.setImageResource(def);
        }
    }
}
