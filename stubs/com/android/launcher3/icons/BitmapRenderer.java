/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.icons;

import android.graphics.Canvas;

/** Draws onto a canvas backed by a new bitmap. */
public interface BitmapRenderer {
    void draw(Canvas out);
}
