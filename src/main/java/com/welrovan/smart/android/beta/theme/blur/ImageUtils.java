package com.welrovan.smart.android.beta.theme.blur;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files of the wallpaper cache (the current wallpaper and a blurred copy, kept under
 * files/wallpaper) and the blur itself. Every path helper returns null for a null context.
 */
public class ImageUtils {

    /**
     * True while a new wallpaper is being cached and blurred; the home screen waits for it
     * before it updates its colours.
     */
    public static volatile boolean isWallpaperBlurInProgress = false;

    private static final String DIR = "wallpaper";
    private static final String WALLPAPER = "wallpaper.png";
    private static final String BLUR = "wallpaper_blur.png";
    private static final String TEMP_WALLPAPER = "wallpaper_temp.png";
    private static final String TEMP_BLUR = "wallpaper_blur_temp.png";
    /** The blur works on a copy this many times smaller, which also softens it. */
    private static final int DOWNSCALE = 8;
    private static final int RADIUS = 4;

    private static String path(Context context, String name) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name).getAbsolutePath();
    }

    public static String getWallpaperFilePath(Context context) {
        return path(context, WALLPAPER);
    }

    public static String getBlurFilePath(Context context) {
        return path(context, BLUR);
    }

    public static String getTempWallpaperFilePath(Context context) {
        return path(context, TEMP_WALLPAPER);
    }

    public static String getTempBlurFilepath(Context context) {
        return path(context, TEMP_BLUR);
    }

    public static void removeWallpaperFilePath(Context context) {
        delete(getWallpaperFilePath(context));
    }

    public static void removeBlurFilePath(Context context) {
        delete(getBlurFilePath(context));
    }

    private static void delete(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes the bitmap as PNG. Returns false for a missing or recycled bitmap or a failed write.
     */
    public static boolean saveBitmap(Bitmap bitmap, File dest) {
        if (bitmap == null || bitmap.isRecycled() || dest == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blurs the bitmap and writes the result to path. The source bitmap is left unchanged.
     */
    public static boolean blurBitmap(Context context, Bitmap bitmap, String path) {
        if (context == null || bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        Bitmap blurred = blur(bitmap);
        return blurred != null && saveBitmap(blurred, new File(path));
    }

    /**
     * The cached blurred wallpaper, or null when there is none yet.
     */
    public static Bitmap getBlurBitmap(Context context) {
        String path = getBlurFilePath(context);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called after a wallpaper was set from inside the app: keeps the system wallpaper id in
     * prefs "wallpaper" and caches the bitmap and its blurred copy for the home screen.
     */
    public static void setWallpaperId(Context context, Bitmap bitmap) {
        try {
            int id = WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit().putInt("id", id).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            BlurImageTask.updateWallpaper(context, bitmap);
        }
    }

    /**
     * Box blur (three passes, horizontal then vertical) of a downscaled copy, scaled back up.
     */
    static Bitmap blur(Bitmap source) {
        int w = Math.max(1, source.getWidth() / DOWNSCALE);
        int h = Math.max(1, source.getHeight() / DOWNSCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, true);
            boxBlur(tmp, pixels, w, h, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return Bitmap.createScaledBitmap(out, source.getWidth(), source.getHeight(), true);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
