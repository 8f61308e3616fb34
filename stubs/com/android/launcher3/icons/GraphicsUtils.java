/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.icons;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the bitmaps the icon code creates. */
public class GraphicsUtils {
    private static final AtomicInteger sBitmapsCreated = new AtomicInteger();

    public static void noteNewBitmapCreated() {
        sBitmapsCreated.incrementAndGet();
    }

    public static int getBitmapsCreated() {
        return sBitmapsCreated.get();
    }
}
