/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model.data;

import com.android.launcher3.icons.BitmapInfo;

/** An item drawn with an icon. */
public class ItemInfoWithIcon extends ItemInfo {
    public BitmapInfo bitmap = BitmapInfo.LOW_RES_INFO;

    /** True while the item still shows the placeholder rather than its real icon. */
    public boolean usingLowResIcon() {
        return bitmap == null || bitmap.isLowRes();
    }
}
