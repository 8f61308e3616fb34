/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.IntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Puts new items on the first free cells of the workspace and binds them. */
public class AddWorkspaceItemsTask extends BaseModelUpdateTask {
    private final List<? extends ItemInfo> mItemList;
    protected final WorkspaceItemSpaceFinder mItemSpaceFinder = new WorkspaceItemSpaceFinder();

    public AddWorkspaceItemsTask(List<? extends ItemInfo> itemList) {
        mItemList = itemList;
    }

    @Override
    public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {
        if (mItemList.isEmpty()) return;
        final ArrayList<ItemInfo> added = new ArrayList<>();
        final IntArray addedScreens = new IntArray();
        synchronized (dataModel) {
            IntArray screens = dataModel.collectWorkspaceScreens();
            for (ItemInfo item : mItemList) {
                if (shortcutExists(dataModel, item.getIntent(), item.user)) continue;
                int[] place = mItemSpaceFinder.findSpaceForItem(app, dataModel, screens,
                        addedScreens, item.spanX, item.spanY);
                // Items are stored exactly as passed in, whereas Launcher3 first turns an AppInfo
                // into a workspace shortcut.
                getModelWriter().addItemToDatabase(item, LauncherSettings.Favorites.CONTAINER_DESKTOP,
                        place[0], place[1], place[2]);
                added.add(item);
            }
        }
        if (!added.isEmpty()) {
            // Every added item goes in the animated list, whereas Launcher3 animates only the
            // items on the last added item's screen and binds the rest without animation.
            scheduleCallbackTask(cb -> cb.bindAppsAdded(addedScreens, new ArrayList<>(), added));
        }
    }

    /** True when a desktop or folder item already opens the intent's component for the user. */
    protected boolean shortcutExists(BgDataModel dataModel, Intent intent, UserHandle user) {
        if (intent == null || intent.getComponent() == null) return false;
        ComponentName cn = intent.getComponent();
        synchronized (dataModel) {
            for (ItemInfo item : dataModel.itemsIdMap) {
                Intent other = item.getIntent();
                if (other != null && cn.equals(other.getComponent()) && Objects.equals(user, item.user)) {
                    return true;
                }
            }
        }
        return false;
    }
}
