/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.allapps;

import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.util.ComponentKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The apps all apps shows, in order, findable by component. */
public class AllAppsStore {
    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private final HashMap<ComponentKey, AppInfo> mByKey = new HashMap<>();

    public void setApps(AppInfo[] apps) {
        mApps.clear();
        mByKey.clear();
        for (AppInfo app : apps) {
            mApps.add(app);
            ComponentKey key = app.getComponentKey();
            if (key != null) mByKey.put(key, app);
        }
    }

    public AppInfo getApp(ComponentKey key) {
        return key == null ? null : mByKey.get(key);
    }

    public List<AppInfo> getApps() {
        return new ArrayList<>(mApps);
    }
}
