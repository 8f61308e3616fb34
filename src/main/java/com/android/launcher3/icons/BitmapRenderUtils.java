/*
 * Renders caller-supplied drawing into a new software ARGB_8888 bitmap whose width and height are
 * each clamped, so a nonpositive size becomes 1 and large sizes cap at 1024. The canvas is cleared
 * to transparent before the renderer draws and is detached afterwards.
 */
package com.android.launcher3.icons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

/**
 * Utility class to render drawable on bitmap
 */
public final class BitmapRenderUtils {
    /**
     * Per-dimension cap: a 2000x50 request yields a 1024x50 bitmap.
     */
    private static final int MAX_OFFSCREEN_SIZE = 1024;

    /**
     * Render a bitmap using software rendering. Each dimension is clamped to
     * [1, MAX_OFFSCREEN_SIZE].
     */
    public static Bitmap renderToSoftwareBitmap(int width, int height,
            BitmapRenderer renderer) {
        int maxWidth = clampSize(width);
        int maxHeight = clampSize(height);

        if (maxWidth <= 0 || maxHeight <= 0) {
            throw new IllegalArgumentException("Invalid bitmap size: " + width + "x" + height);
        }
        GraphicsUtils.noteNewBitmapCreated();
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        try {
            renderer.draw(c);
        } finally {
            // Runs even when draw throws, so the canvas lets go of the bitmap before it is
            // returned; any exception still propagates.
            c.setBitmap(null);
        }
        return bitmap;
    }

    private static int clampSize(int size) {
        // For example, 0 or -5 become 1, 500 stays 500, and 4096 becomes 1024.
        return size <= 0 ? 1 : Math.min(size, MAX_OFFSCREEN_SIZE);
    }

    private BitmapRenderUtils() { }
}
