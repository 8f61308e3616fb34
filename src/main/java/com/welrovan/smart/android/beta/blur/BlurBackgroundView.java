/*
 * Draws a scrim background from a blurred wallpaper bitmap that is built on the IO executor,
 * darkened, and set as the background on the main thread. When no bitmap is available on API 33
 * and up, it falls back to a 90% opaque colour taken from the wallpaper's primary colour, darkened
 * by 40%. A static weak bitmap reference shared by all instances decides whether that fallback
 * applies. onWallpaperColorsChanged refreshes the colour first and then rebuilds the bitmap.
 */
package com.welrovan.smart.android.beta.blur;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.ColorUtils;

import com.android.launcher3.views.Scrim;

import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.theme.blur.ImageUtils;

import java.lang.ref.WeakReference;

public class BlurBackgroundView extends View implements Scrim {

    /**
     * Gray until loadColors replaces it with the wallpaper-derived colour on API 33 and up.
     */
    protected int mBackgroundColor = Color.GRAY;

    /**
     * Static, so every instance shares it; the weak reference lets the garbage collector drop the
     * bitmap, after which the colour fallback applies again.
     */
    private static WeakReference<Bitmap> mBitmapCache;

    public BlurBackgroundView(Context context) {
        // Passes null attrs straight to View, so this constructor skips the hardware layer and
        // colour loading.
        super(context, null);
    }

    public BlurBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            loadColors();
        }
    }

    public static boolean isWallpaperAllowed(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Below API 24 this API does not exist, so wallpaper access is assumed allowed.
            return context.getSystemService(WallpaperManager.class).isSetWallpaperAllowed();
        } else return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void loadColors() {
        // Runs on the shared IO executor. mBackgroundColor is written from that thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Colours are read only when setting a wallpaper is allowed; any failure is
                // printed and the gray default stays.
                if (isWallpaperAllowed(getContext())) {
                    try {
                        updateColors(((WallpaperManager) getContext().getSystemService(Context.WALLPAPER_SERVICE)).getWallpaperColors(WallpaperManager.FLAG_SYSTEM));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void updateColors(WallpaperColors colors) {
        if (colors != null) {
            // Blends 40% toward black per channel with truncation, so a primary grey of 128
            // becomes 76, and alpha stays opaque.
            mBackgroundColor = ColorUtils.blendARGB(colors.getPrimaryColor().toArgb(), Color.BLACK, 0.40F);
        }
    }

    private void setWallpaperColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The fallback colour is applied only when no cached blurred bitmap is still alive.
            if (mBitmapCache == null || mBitmapCache.get() == null) {
                Color color = Color.valueOf(mBackgroundColor);
                // Keeps the RGB of mBackgroundColor but forces alpha to 0.9.
                this.setBackgroundColor(Color.argb(0.9F, color.red(), color.green(), color.blue()));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) return;

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Bitmap bmp = blur();
            // On attach the cache is filled only if it was never set; replacing or clearing it is
            // left to updateBitmap.
            if (bmp != null && mBitmapCache == null) {
                mBitmapCache = new WeakReference<>(bmp);
            }

            // The view background must be changed on the main thread, so the result is posted back
            // there.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (bmp != null) {
                    this.setBackground(new BitmapDrawable(getResources(), bmp));
                } else {
                    setWallpaperColor();
                }
            });
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void updateBitmap() {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Bitmap bmp = blur();

            if (bmp != null) {
                // A failed blur clears the cache so that setWallpaperColor can take effect.
                mBitmapCache = new WeakReference<>(bmp);
            } else {
                mBitmapCache = null;
            }

            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (bmp != null) {
                    this.setBackground(new BitmapDrawable(getResources(), bmp));
                } else {
                    setWallpaperColor();
                }
                invalidate();
            });
        });
    }

    /**
     * Copies the blurred bitmap and draws a translucent dark overlay on top of it.
     */
    private Bitmap getDiskBlur(Bitmap blurred) {
        // Drawing into a new ARGB_8888 bitmap of the same size leaves the bitmap from ImageUtils
        // unchanged.
        Bitmap tmp = Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tmp);
        c.drawBitmap(blurred, new Matrix(), null);
        // Alpha 0x55 is 85 of 255, roughly a one-third black overlay.
        c.drawColor(0x55000000); // ARGB
        return tmp;
    }

    private Bitmap blur() {
        // A missing context or blur gives null, which sends the callers to the colour fallback.
        if (getContext() == null) return null;
        Bitmap bitmap = ImageUtils.getBlurBitmap(getContext());
        if (bitmap != null) {
            return getDiskBlur(bitmap);
        } else return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void onWallpaperColorsChanged(WallpaperColors colors) {
        // The colour is updated synchronously before the asynchronous rebuild, so a colour
        // fallback inside updateBitmap uses the new colour.
        updateColors(colors);
        updateBitmap();
    }

    public void setProgress(float progress) {
        // Progress is used directly as view alpha, so 0 hides the scrim and 1 shows it fully.
        setAlpha(progress);
    }

}
