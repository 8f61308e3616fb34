/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.model.data.ItemInfo;

/** Grid change helpers. */
public class GridSizeMigrationUtil {
    /** One stored item row. */
    public static class DbEntry extends ItemInfo {
    }
}
