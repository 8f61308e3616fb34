/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.android.launcher3.LauncherSettings;
import com.android.launcher3.util.ComponentKey;

/** Something placed in the launcher: where it is and what it opens. */
public class ItemInfo {
    public static final int NO_ID = -1;

    public int id = NO_ID;
    public int itemType;
    public int container = NO_ID;
    public int screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public CharSequence title;
    public UserHandle user = Process.myUserHandle();

    public Intent getIntent() {
        return null;
    }

    /** The component the item opens, or null when it opens none. */
    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getComponent();
    }

    public ComponentKey getComponentKey() {
        ComponentName cn = getTargetComponent();
        return cn == null || user == null ? null : new ComponentKey(cn, user);
    }

    public boolean isOnDesktop() {
        return container == LauncherSettings.Favorites.CONTAINER_DESKTOP;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container="
                + container + " screen=" + screenId + " cell=" + cellX + "," + cellY + " span="
                + spanX + "," + spanY + " title=" + title + ")";
    }
}
