/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model.data;

import com.android.launcher3.LauncherSettings;

import java.util.ArrayList;

/** A folder: a titled group of shortcuts. */
public class FolderInfo extends ItemInfo {
    public interface FolderListener {
        void onContentsChanged(FolderInfo folder);
    }

    public final ArrayList<WorkspaceItemInfo> contents = new ArrayList<>();
    private final ArrayList<FolderListener> mListeners = new ArrayList<>();

    public FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    /** Adds the item at the end; listeners (the folder's views) are told. */
    public void add(WorkspaceItemInfo item, boolean animate) {
        if (contents.contains(item)) return;
        contents.add(item);
        item.container = id;
        for (FolderListener l : new ArrayList<>(mListeners)) l.onContentsChanged(this);
    }

    public void addListener(FolderListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(FolderListener listener) {
        mListeners.remove(listener);
    }
}
