/*
 * Caches one theme helper for the icon pack and type stored in the lock settings, and builds lock
 * and launcher theme objects over it. Each getLock or getTheme call first re-reads the setting
 * through getHelper. getHelper replaces the helper only when the pack or type differs from the one
 * it was built for, so a pack change takes effect on the next call.
 */
package com.welrovan.smart.androidx.themepack;

import android.content.Context;
import android.graphics.Typeface;

import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.ThemeInterface;

/**
 * Hands out the lock theme and the launcher theme of the pack chosen in the lock settings,
 * rebuilding them when the choice changes.
 */
public class ThemeFactory {
    private static ThemeFactory instance;
    private final Context context;
    private String loadedPack;
    private String loadedType;
    private BaseThemeHelper helper;

    private ThemeFactory(Context context) {
        // Keeps the application context when there is one, because the instance is held in a
        // static field for as long as the class is loaded.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ThemeFactory get(Context context) {
        if (instance == null) instance = new ThemeFactory(context);
        return instance;
    }

    /**
     * Synchronized so the change check and the three assignments happen together, and a caller
     * never sees a new helper paired with the old pack name.
     */
    private synchronized BaseThemeHelper getHelper() {
        LockSetting.initLock(context);
        String pack = LockSetting.getLock().getIconPack();
        String type = LockSetting.getLock().getIconPackType();
        if (helper == null || !pack.equals(loadedPack) || !type.equals(loadedType)) {
            helper = BaseThemeHelper.getThemeHelperInstance(context, pack, type);
            loadedPack = pack;
            loadedType = type;
        }
        return helper;
    }

    public LockInterface getLock() {
        return LockPack.getLockPackFactory(getHelper());
    }

    public ThemeInterface getTheme() {
        final BaseThemeHelper h = getHelper();
        // The returned object keeps the helper current at this call, so a later pack change is
        // seen only through a new getTheme call.
        return new ThemeInterface() {
            @Override
            public boolean isLight() {
                return h.getBoolean("theme_light", false);
            }

            @Override
            public Typeface getWidgetTypeface() {
                return h.getTypeface("widget_clock");
            }

            @Override
            public int getColor(String name, int defaultColor) {
                return h.getColor(name, defaultColor);
            }
        };
    }
}
