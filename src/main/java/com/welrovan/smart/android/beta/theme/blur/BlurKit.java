/*
 * blur shrinks the source by DOWNSCALE on each side, then ping-pongs between two pixel arrays
 * through three horizontal and vertical running-sum passes. The small result is returned, and
 * toBlurDrawable wraps it for drawing. Any exception or out-of-memory error yields null.
 */
package com.welrovan.smart.android.beta.theme.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Blurs bitmaps in plain Java: the picture is scaled down, box-blurred three times (close to a
 * gaussian) and left small, since it is drawn scaled up anyway.
 */
public final class BlurKit {
    private static final int DOWNSCALE = 4;

    private BlurKit() {
    }

    /**
     * Returns null when the bitmap is missing or cannot be blurred.
     */
    public static Drawable toBlurDrawable(Context context, Bitmap source, int radius) {
        Bitmap blurred = blur(source, radius);
        if (blurred == null) return null;
        return new BitmapDrawable(context.getResources(), blurred);
    }

    public static Bitmap blur(Bitmap source, int radius) {
        if (source == null || source.isRecycled()) return null;
        try {
            // Never below 1 pixel; for example, 1080x1920 becomes 270x480.
            int w = Math.max(1, source.getWidth() / DOWNSCALE);
            int h = Math.max(1, source.getHeight() / DOWNSCALE);
            // The copy gives a mutable ARGB_8888 bitmap, so setPixels can write into it.
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            // The radius is scaled like the picture, so 10 becomes 2, and 3 becomes 1 through the
            // floor of 1.
            int r = Math.max(1, radius / DOWNSCALE);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            // Each pass writes rows into tmp and columns back into pixels, so the result always
            // ends up in pixels.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, tmp, w, h, r, true);
                boxBlur(tmp, pixels, w, h, r, false);
            }
            small.setPixels(pixels, 0, w, 0, 0, w, h);
            return small;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns, from in to out.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Edges are clamped, so every window holds exactly 2r+1 samples, with the edge pixel
        // repeated as needed.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            long a = 0, rr = 0, g = 0, b = 0;
            // Primes the sums for the window centred on 0; with r=1 it reads indices 0, 0 and 1.
            for (int i = -r; i <= r; i++) {
                // The unsigned shift keeps alpha in 0..255 when the top bit is set.
                int c = in[index(line, clamp(i, len), w, horizontal)];
                a += c >>> 24; rr += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                // The average is written first; then the pixel at i-r leaves the window and the
                // pixel at i+r+1 enters it, which gives the window for i+1.
                out[index(line, i, w, horizontal)] = (int) ((a / div) << 24 | (rr / div) << 16 | (g / div) << 8 | (b / div));
                int cOut = in[index(line, clamp(i - r, len), w, horizontal)];
                int cIn = in[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (cIn >>> 24) - (cOut >>> 24);
                rr += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                g += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                b += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Rows are contiguous; a column steps by w through the row-major array.
        return horizontal ? line * w + i : i * w + line;
    }
}
