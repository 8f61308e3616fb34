package com.welrovan.smart.androidx.themepack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.beta.dytheme.repository.DyRepository;
import com.welrovan.smart.android.beta.dytheme.utils.DyUtilsKt;
import com.welrovan.smart.android.beta.utils.Tool;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads named resources of a theme pack. A pack is an installed app whose resources are looked up
 * by name; with no pack set, the pack being this app, or the pack not installed, the helper is the
 * default one and every lookup misses, so callers use their own defaults.
 * A pack of type "theme" is a theme downloaded from the store, unpacked in the app's theme folder
 * (theme.json, wallpaper.jpg, ...): its images are the files NAME.png/.jpg/.webp there (a "lock_"
 * image the theme lacks is its plain one, so its wallpaper.jpg is the lock wallpaper too), its
 * colours and flags the values of theme.json, its fonts fonts/NAME.ttf.
 */
public class BaseThemeHelper {
    public static final String TYPE_PACKAGE = "package";
    public static final String TYPE_THEME = "theme";
    private static final String[] IMAGE_TYPES = {".png", ".jpg", ".webp"};

    protected final Context context;
    private final Context packContext;
    private final String packageName;
    private final File themeDir;
    private JSONObject themeJson;

    protected BaseThemeHelper(Context context, Context packContext, String packageName) {
        this(context, packContext, packageName, null);
    }

    private BaseThemeHelper(Context context, Context packContext, String packageName, File themeDir) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.packContext = packContext;
        this.packageName = packageName;
        this.themeDir = themeDir;
    }

    public static BaseThemeHelper getThemeHelperInstance(Context context, String pack, String type) {
        if (TYPE_THEME.equals(type) && pack != null && !pack.isEmpty()) {
            File root = DyUtilsKt.getAppDir(context, DyRepository.THEME_PATH);
            File dir = root == null ? null : new File(root, pack);
            if (dir != null && new File(dir, "theme.json").isFile()) {
                return new BaseThemeHelper(context, null, context.getPackageName(), dir);
            }
        }
        Context packContext = null;
        if (pack != null && !pack.isEmpty() && !pack.equals(context.getPackageName())) {
            try {
                packContext = context.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException | SecurityException e) {
                packContext = null;
            }
        }
        return new BaseThemeHelper(context, packContext, packContext == null ? context.getPackageName() : pack);
    }

    private int getIdentifier(String name, String defType) {
        if (packContext == null) return 0;
        try {
            return packContext.getResources().getIdentifier(name, defType, packageName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The downloaded theme's image file called name, or null.
     */
    private File themeFile(String name) {
        for (String ext : IMAGE_TYPES) {
            File file = new File(themeDir, name + ext);
            if (file.isFile()) return file;
        }
        return name.startsWith("lock_") ? themeFile(name.substring("lock_".length())) : null;
    }

    /**
     * The downloaded theme's theme.json, empty when it cannot be read.
     */
    private synchronized JSONObject themeJson() {
        if (themeJson == null) {
            try {
                themeJson = new JSONObject(new String(Files.readAllBytes(new File(themeDir, "theme.json").toPath()),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                themeJson = new JSONObject();
            }
        }
        return themeJson;
    }

    public Drawable getDrawable(String name) {
        if (themeDir != null) {
            File file = themeFile(name);
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        }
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
        if (themeDir != null) {
            try {
                return Color.parseColor(themeJson().getString(name));
            } catch (Exception e) {
                return def;
            }
        }
        int id = getIdentifier(name, "color");
        if (id == 0) return def;
        try {
            return packContext.getResources().getColor(id, null);
        } catch (Resources.NotFoundException e) {
            return def;
        }
    }

    public boolean getBoolean(String name, boolean def) {
        if (themeDir != null) return themeJson().optBoolean(name, def);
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
        if (themeDir != null) {
            File file = new File(themeDir, "fonts/" + name + ".ttf");
            try {
                return file.isFile() ? Typeface.createFromFile(file) : null;
            } catch (Exception e) {
                return null;
            }
        }
        if (packContext == null) return null;
        try {
            return Typeface.createFromAsset(packContext.getAssets(), "fonts/" + name + ".ttf");
        } catch (Exception e) {
            return null;
        }
    }
}
