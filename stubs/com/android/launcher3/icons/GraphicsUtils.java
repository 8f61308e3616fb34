/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.icons;

/** Told of each bitmap the icon code creates; nothing here keeps count. */
public class GraphicsUtils {
    public static void noteNewBitmapCreated() {
    }
}
