/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model.data;

import android.content.Intent;

import com.android.launcher3.LauncherSettings;

/** An app shortcut on the workspace or in a folder. */
public class WorkspaceItemInfo extends ItemInfoWithIcon {
    public Intent intent;

    public WorkspaceItemInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }
}
