/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.GridOccupancy;
import com.android.launcher3.util.IntArray;

/** Finds a free spot on the workspace for a new item. */
public class WorkspaceItemSpaceFinder {
    /**
     * Returns {screenId, cellX, cellY}: the first vacant cell on the given screens in order, or
     * the top left of a new screen, which is then added to both screen lists.
     */
    public int[] findSpaceForItem(LauncherAppState app, BgDataModel dataModel,
            IntArray workspaceScreens, IntArray addedWorkspaceScreens, int spanX, int spanY) {
        InvariantDeviceProfile idp = app.getInvariantDeviceProfile();
        int[] cell = new int[2];
        synchronized (dataModel) {
            for (int i = 0; i < workspaceScreens.size(); i++) {
                int screenId = workspaceScreens.get(i);
                GridOccupancy occupied = new GridOccupancy(idp.numColumns, idp.numRows);
                for (ItemInfo item : dataModel.itemsIdMap) {
                    if (item.isOnDesktop() && item.screenId == screenId) occupied.markCells(item, true);
                }
                if (occupied.findVacantCell(cell, spanX, spanY)) {
                    return new int[]{screenId, cell[0], cell[1]};
                }
            }
            int newScreen = dataModel.generateNewScreenId();
            for (int i = 0; i < workspaceScreens.size(); i++) {
                newScreen = Math.max(newScreen, workspaceScreens.get(i) + 1);
            }
            workspaceScreens.add(newScreen);
            addedWorkspaceScreens.add(newScreen);
            return new int[]{newScreen, 0, 0};
        }
    }
}
