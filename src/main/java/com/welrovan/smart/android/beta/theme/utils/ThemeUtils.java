package com.welrovan.smart.android.beta.theme.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Theme state shared by the launcher: the installed theme packages (kept out of the app list),
 * the dark flag of the last onboarding ("UserConfig".dark), and the theme queued to be applied
 * on the next start (prefs "theme_queue").
 */
public class ThemeUtils {

    /** Theme packages share this prefix; the launcher's own package is not a theme. */
    private static final String THEME_PREFIX = "com.welrovan.smart";
    private static final String QUEUE_PREFS = "theme_queue";
    private static final String QUEUE_PACKAGE = "package";

    public static boolean isDark = false;

    private static ThemeUtils instance;

    private final Set<String> installedThemes = new HashSet<>();

    public static synchronized ThemeUtils get() {
        if (instance == null) {
            instance = new ThemeUtils();
        }
        return instance;
    }

    /**
     * Re-reads the dark flag and the set of installed theme packages.
     */
    public void update(Context context) {
        isDark = context.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).getBoolean("dark", false);
        Set<String> themes = new HashSet<>();
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo info : packages) {
                String name = info.packageName;
                if (name.startsWith(THEME_PREFIX) && !name.equals(context.getPackageName())) {
                    themes.add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (installedThemes) {
            installedThemes.clear();
            installedThemes.addAll(themes);
        }
    }

    public boolean isInstalledTheme(String packageName) {
        synchronized (installedThemes) {
            return installedThemes.contains(packageName);
        }
    }

    /**
     * The theme package waiting to be applied, or null when none is queued.
     */
    public String getQueuePackage(Context context) {
        return queuePrefs(context).getString(QUEUE_PACKAGE, null);
    }

    public void clearQueuePackage(Context context) {
        queuePrefs(context).edit().remove(QUEUE_PACKAGE).apply();
    }

    private static SharedPreferences queuePrefs(Context context) {
        return context.getSharedPreferences(QUEUE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The installed version code of the package, or -1 when it is not installed.
     */
    public long getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Opens the store page of the package, in the store app when there is one, else in the
     * browser.
     */
    public static void openMarketPackage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Shares the launcher's store link through the system share sheet.
     */
    public static void shareLauncher(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
