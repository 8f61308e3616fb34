/*
 * Gives access to the current theme pack's launcher and lock themes through ThemeFactory and reads
 * the pack's clock and drawer colours. Two values live in the private theme_settings preferences.
 * A single static instance holds the application context, so callers may pass any context.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.ThemeInterface;
import com.welrovan.smart.androidx.themepack.ThemeFactory;

/**
 * Theme choices that belong to the current theme pack (clock colours, drawer search tint, label
 * shadow) and access to the pack's launcher and lock themes.
 */
public class ThemeSettings {
    private static ThemeSettings _instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ThemeSettings(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences("theme_settings", Context.MODE_PRIVATE);
    }

    public static synchronized ThemeSettings get(Context context) {
        if (_instance == null) _instance = new ThemeSettings(context);
        return _instance;
    }

    /**
     * Null until get(Context) has run or the app settings are initialised.
     */
    public static synchronized ThemeSettings get() {
        // Builds the instance from the app settings' context when get(Context) has not run yet.
        if (_instance == null && AppSettings.get() != null) {
            _instance = new ThemeSettings(AppSettings.get().getContext());
        }
        return _instance;
    }

    public ThemeInterface getPack() {
        // The pack is fetched from ThemeFactory on every call, not kept here.
        return ThemeFactory.get(context).getTheme();
    }

    public LockInterface getLockPack() {
        return ThemeFactory.get(context).getLock();
    }

    public int getClockTimeColor() {
        return getPack().getColor("clock_time", Color.WHITE);
    }

    public int getClockTimeShadowColor() {
        return getPack().getColor("clock_time_shadow", 0x1f000000);
    }

    public int getPagerSearchTint() {
        // A stored pager_search_tint wins; without one, the pack's colour is used, or white if the
        // pack has none.
        return prefs.getInt("pager_search_tint", getPack().getColor("pager_search_tint", Color.WHITE));
    }

    public boolean isShadowPagerDrawer() {
        return prefs.getBoolean("shadow_pager_drawer", true);
    }

    public void setShadowPagerDrawer(boolean value) {
        prefs.edit().putBoolean("shadow_pager_drawer", value).apply();
    }
}
