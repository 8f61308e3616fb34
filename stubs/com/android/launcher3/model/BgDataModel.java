/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.LauncherSettings;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.IntArray;
import com.android.launcher3.util.IntSparseArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Every placed item, by id. Callers lock on this object while reading or changing it. */
public class BgDataModel {
    /** What the model hands to the launcher's views, always on the main thread. */
    public interface Callbacks {
        void bindScreens(IntArray orderedScreenIds);

        void bindItems(List<ItemInfo> items, boolean forceAnimateIcons);

        void bindAppsAdded(IntArray newScreens, ArrayList<ItemInfo> addNotAnimated,
                ArrayList<ItemInfo> addAnimated);

        void bindAllApplications(AppInfo[] apps);

        void finishBindingItems();
    }

    public final IntSparseArrayMap<ItemInfo> itemsIdMap = new IntSparseArrayMap<>();
    public final ArrayList<ItemInfo> workspaceItems = new ArrayList<>();
    public final IntSparseArrayMap<FolderInfo> folders = new IntSparseArrayMap<>();

    /** Screen ids with desktop items on them, in order; screen 0 is always there. */
    public synchronized IntArray collectWorkspaceScreens() {
        TreeSet<Integer> ids = new TreeSet<>();
        ids.add(0);
        for (ItemInfo item : itemsIdMap) {
            if (item.isOnDesktop()) ids.add(item.screenId);
        }
        IntArray result = new IntArray();
        for (int id : ids) result.add(id);
        return result;
    }

    public synchronized int generateNewItemId() {
        int max = 0;
        for (ItemInfo item : itemsIdMap) max = Math.max(max, item.id);
        return max + 1;
    }

    public synchronized int generateNewScreenId() {
        IntArray screens = collectWorkspaceScreens();
        return screens.get(screens.size() - 1) + 1;
    }

    /** Stores an item. Desktop, dock items and folders are listed; folder children join their folder. */
    public synchronized void addItem(ItemInfo item) {
        itemsIdMap.put(item.id, item);
        if (item instanceof FolderInfo) folders.put(item.id, (FolderInfo) item);
        if (item.isOnDesktop() || item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            if (!workspaceItems.contains(item)) workspaceItems.add(item);
        } else if (item instanceof WorkspaceItemInfo) {
            FolderInfo folder = folders.get(item.container);
            if (folder != null) {
                folder.add((WorkspaceItemInfo) item, false);
            }
        }
    }

    public synchronized void clear() {
        itemsIdMap.clear();
        workspaceItems.clear();
        folders.clear();
    }
}
