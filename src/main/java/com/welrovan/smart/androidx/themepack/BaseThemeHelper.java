package com.welrovan.smart.androidx.themepack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.beta.utils.Tool;

/**
 * Reads named resources of a theme pack. A pack is an installed app whose resources are looked up
 * by name; with no pack set, the pack being this app, or the pack not installed, the helper is the
 * default one and every lookup misses, so callers use their own defaults.
 */
public class BaseThemeHelper {
    public static final String TYPE_PACKAGE = "package";

    protected final Context context;
    private final Context packContext;
    private final String packageName;
    private final String type;

    protected BaseThemeHelper(Context context, Context packContext, String packageName, String type) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.packContext = packContext;
        this.packageName = packageName;
        this.type = type;
    }

    public static BaseThemeHelper getThemeHelperInstance(Context context, String pack, String type) {
        Context packContext = null;
        if (pack != null && !pack.isEmpty() && !pack.equals(context.getPackageName())) {
            try {
                packContext = context.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException | SecurityException e) {
                packContext = null;
            }
        }
        return new BaseThemeHelper(context, packContext, packContext == null ? context.getPackageName() : pack, type);
    }

    public boolean isDefault() {
        return packContext == null;
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getType() {
        return type;
    }

    private int getIdentifier(String name, String defType) {
        if (packContext == null) return 0;
        try {
            return packContext.getResources().getIdentifier(name, defType, packageName);
        } catch (Exception e) {
            return 0;
        }
    }

    public Drawable getDrawable(String name) {
        int id = getIdentifier(name, "drawable");
        if (id == 0) return null;
        try {
            return packContext.getResources().getDrawable(id, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public Bitmap getBitmap(String name) {
        Drawable drawable = getDrawable(name);
        return drawable == null ? null : Tool.drawableToBitmap(drawable);
    }

    /**
     * The pack's colour called name, or def when the pack has none.
     */
    public int getColor(String name, int def) {
        int id = getIdentifier(name, "color");
        if (id == 0) return def;
        try {
            return packContext.getResources().getColor(id, null);
        } catch (Resources.NotFoundException e) {
            return def;
        }
    }

    public boolean getBoolean(String name, boolean def) {
        int id = getIdentifier(name, "bool");
        if (id == 0) return def;
        try {
            return packContext.getResources().getBoolean(id);
        } catch (Resources.NotFoundException e) {
            return def;
        }
    }

    /**
     * The pack's font asset fonts/NAME.ttf, or null.
     */
    public Typeface getTypeface(String name) {
        if (packContext == null) return null;
        try {
            return Typeface.createFromAsset(packContext.getAssets(), "fonts/" + name + ".ttf");
        } catch (Exception e) {
            return null;
        }
    }
}
