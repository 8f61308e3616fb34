/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

import com.android.launcher3.LauncherSettings;

/** An installed launchable activity, as listed in all apps. */
public class AppInfo extends ItemInfoWithIcon {
    public ComponentName componentName;
    public Intent intent;

    public AppInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    public AppInfo(ComponentName componentName, CharSequence title, UserHandle user) {
        this();
        this.componentName = componentName;
        this.title = title;
        this.user = user;
        this.intent = makeLaunchIntent(componentName);
    }

    public AppInfo(Context context, LauncherActivityInfo info, UserHandle user) {
        this(info.getComponentName(), info.getLabel(), user);
    }

    public static Intent makeLaunchIntent(ComponentName cn) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(cn)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /** A workspace shortcut for this app, not yet placed. */
    public WorkspaceItemInfo makeWorkspaceItem(Context context) {
        WorkspaceItemInfo item = new WorkspaceItemInfo();
        item.intent = new Intent(intent);
        item.title = title;
        item.user = user;
        item.bitmap = bitmap;
        return item;
    }
}
