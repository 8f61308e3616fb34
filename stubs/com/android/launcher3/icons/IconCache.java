/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.icons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.ItemInfoWithIcon;
import com.android.launcher3.util.ComponentKey;

import java.util.HashMap;

/** Labels and icons of activities, read from the package manager and kept in memory. */
public class IconCache {
    private final Context mContext;
    private final PackageManager mPm;
    private final int mIconSize;
    private final HashMap<ComponentKey, AppInfo> mCache = new HashMap<>();
    private BitmapInfo mDefaultIcon;

    public IconCache(Context context, int iconSizePx) {
        mContext = context;
        mPm = context.getPackageManager();
        mIconSize = Math.max(1, iconSizePx);
    }

    /** The platform's default app icon, used while a real one is missing. */
    public synchronized BitmapInfo getDefaultIcon(UserHandle user) {
        if (mDefaultIcon == null) mDefaultIcon = new BitmapInfo(render(mPm.getDefaultActivityIcon()));
        return mDefaultIcon;
    }

    /** Fills in the item's title and icon from its target activity. */
    public void getTitleAndIcon(ItemInfoWithIcon info, boolean useLowResIcon) {
        ComponentKey key = info.getComponentKey();
        AppInfo entry = key == null ? null : getCacheFromComponent(key);
        if (entry == null) {
            if (info.usingLowResIcon()) info.bitmap = getDefaultIcon(info.user);
            return;
        }
        info.title = entry.title;
        info.bitmap = entry.bitmap;
    }

    /** The cached entry for the component, loading it on first use; null if not installed. */
    public synchronized AppInfo getCacheFromComponent(ComponentKey key) {
        AppInfo entry = mCache.get(key);
        if (entry != null) return entry;
        try {
            ActivityInfo ai = mPm.getActivityInfo(key.componentName, 0);
            entry = new AppInfo(key.componentName, ai.loadLabel(mPm), key.user);
            entry.bitmap = new BitmapInfo(render(ai.loadIcon(mPm)));
            mCache.put(key, entry);
            return entry;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Forgets the entries of a package, so changed apps are read again. */
    public synchronized void removeIconsForPkg(String packageName, UserHandle user) {
        mCache.keySet().removeIf(k -> k.componentName.getPackageName().equals(packageName)
                && k.user.equals(user));
    }

    public synchronized void clear() {
        mCache.clear();
    }

    private Bitmap render(Drawable d) {
        return BitmapRenderUtils.renderToSoftwareBitmap(mIconSize, mIconSize, c -> {
            if (d == null) return;
            d.setBounds(0, 0, mIconSize, mIconSize);
            d.draw(c);
        });
    }

    public Context getContext() {
        return mContext;
    }
}
