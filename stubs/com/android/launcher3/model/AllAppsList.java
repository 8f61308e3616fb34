/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

import com.android.launcher3.AppFilter;
import com.android.launcher3.icons.IconCache;
import com.android.launcher3.model.data.AppInfo;

import java.util.ArrayList;

/** The apps all apps shows: every launchable activity the filter lets through. */
public class AllAppsList {
    public final ArrayList<AppInfo> data = new ArrayList<>();
    private final IconCache mIconCache;
    private final AppFilter mAppFilter;

    public AllAppsList(IconCache iconCache, AppFilter appFilter) {
        mIconCache = iconCache;
        mAppFilter = appFilter;
    }

    /** Adds the app with its icon unless the filter hides it or it is already listed. */
    public boolean add(AppInfo info) {
        if (!mAppFilter.shouldShowApp(info.componentName, info.user)) return false;
        for (AppInfo existing : data) {
            if (existing.componentName.equals(info.componentName) && existing.user.equals(info.user)) {
                return false;
            }
        }
        mIconCache.getTitleAndIcon(info, false);
        data.add(info);
        return true;
    }

    public void clear() {
        data.clear();
    }
}
