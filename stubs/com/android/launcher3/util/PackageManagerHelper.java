/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import java.util.Collections;
import java.util.List;

/** Package queries the model needs. */
public class PackageManagerHelper {
    private final Context mContext;
    private final PackageManager mPm;
    private final LauncherApps mLauncherApps;

    public PackageManagerHelper(Context context) {
        mContext = context;
        mPm = context.getPackageManager();
        mLauncherApps = context.getSystemService(LauncherApps.class);
    }

    /** True when the package is installed and enabled for the user. */
    public boolean isAppInstalled(String packageName, UserHandle user) {
        if (packageName == null) return false;
        try {
            ApplicationInfo info = mLauncherApps != null
                    ? mLauncherApps.getApplicationInfo(packageName, 0, user)
                    : mPm.getApplicationInfo(packageName, 0);
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The category the package declares, as the platform's category title text (for example
     * "Games"), or null when it declares none or is not installed.
     */
    public String getAppCategory(String packageName) {
        try {
            ApplicationInfo info = mPm.getApplicationInfo(packageName, 0);
            if (info.category == ApplicationInfo.CATEGORY_UNDEFINED) return null;
            CharSequence title = ApplicationInfo.getCategoryTitle(mContext, info.category);
            return title == null ? null : title.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package's launcher activities for the user; empty when there are none. */
    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        if (mLauncherApps == null) return Collections.emptyList();
        List<LauncherActivityInfo> list = mLauncherApps.getActivityList(packageName, user);
        return list == null ? Collections.<LauncherActivityInfo>emptyList() : list;
    }
}
