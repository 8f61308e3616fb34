/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;

import com.android.launcher3.model.data.ItemInfo;

/** Something items can be dropped on. */
public interface DropTarget {
    /** The item being dropped and where it came from. */
    class DragObject {
        public final Context context;
        public ItemInfo dragInfo;
        public DragSource dragSource;

        public DragObject(Context context) {
            this.context = context;
        }
    }

    void onDrop(DragObject dragObject, boolean itemReturnedOnFailedDrop);
}
