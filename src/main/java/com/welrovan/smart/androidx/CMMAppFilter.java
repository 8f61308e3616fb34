/*
 * Keeps per-user app visibility state in the launcher preferences and applies it when the launcher
 * decides which apps to show or offer in search. Each component is stored as the string form of
 * its ComponentKey in one of two string sets: one hides apps from the grid, the other excludes
 * them from search. A setting decides which set search exclusion reads and writes, while locked
 * apps live in a LockSetting list. The rest is upgrade housekeeping: the installed version code is
 * compared with one stored in the "app_version" preferences, old preference files and databases
 * are cleared or migrated, and the version is reported through ApiService. isUpdateV2 and
 * isNewUpdate both read and overwrite the same "version" key, so whichever runs first after an
 * upgrade is the only one that sees the older value.
 */
package com.welrovan.smart.androidx;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.android.launcher3.AppFilter;
import com.android.launcher3.LauncherPrefs;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.dytheme.api.ApiService;
import com.welrovan.smart.android.beta.dytheme.api.Helper;
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.SearchSettings;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CMMAppFilter extends AppFilter {

    /**
     * Preference key of the set of ComponentKey strings hidden from the app grid.
     */
    public static final String HIDE_APPS_PREF = "all_apps_hide";
    /**
     * Preference key of the set of ComponentKey strings excluded from search when the hidden set
     * is not shared with search.
     */
    public static final String EXCLUDED_SEARCH_APPS_PREF = "exclude_search_apps";
    private final Context mContext;

    public CMMAppFilter(Context context) {
        super(context);
        mContext = context;
        // ThemeUtils is updated here, before any shouldShowApp call can reach isInstalledTheme
        // through isHiddenAppNoTheme.
        ThemeUtils.get().update(context);
    }


    @Override
    public boolean shouldShowApp(ComponentName app, UserHandle user) {
        // An app is shown only if the base filter accepts it and it is neither in the hidden set
        // nor an installed theme package, so theme packages never reach the grid.
        return super.shouldShowApp(app, user) && !isHiddenAppNoTheme(mContext,
                new ComponentKey(app, user));
    }

    public static void resetAppFilter(Context context) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        // Writing an empty set unhides every app for every user at once; apply() persists
        // asynchronously.
        editor.putStringSet(HIDE_APPS_PREF, new HashSet<String>());
        editor.apply();
    }

    public static void hideComponent(Context context, ComponentKey key, boolean hidden) {
        setComponentNameState(context, key, hidden);
    }

    static void setComponentNameState(Context context,
                                      ComponentKey key,
                                      boolean hidden) {
        // Matching is exact on the ComponentKey string, so the same activity under another user is
        // a separate entry.
        String keyString = key.toString();
        // always drop any existing entry first, then re-add if hidden
        Set<String> hiddenSet = getHiddenApps(context);
        // Since this is a Set, the loop removes at most one entry; with hidden false the key
        // simply ends up absent.
        while (hiddenSet.contains(keyString)) {
            hiddenSet.remove(keyString);
        }

        if (hidden) {
            hiddenSet.add(keyString);
        }
        setHiddenApps(context, hiddenSet);
    }

    public static boolean isHiddenAppNoTheme(Context context, ComponentKey key) {

        // Unlike isHiddenApp, this also counts any component whose package is an installed theme
        // as hidden.
        return getHiddenApps(context).contains(key.toString()) ||
                ThemeUtils.get().isInstalledTheme(key.componentName.getPackageName());
    }

    public static boolean isHiddenApp(Context context, ComponentKey key) {
        return getHiddenApps(context).contains(key.toString());
    }

    private static Set<String> getHiddenApps(Context context) {
        // The set is copied, so callers can add to or remove from it freely and only setHiddenApps
        // writes changes back.
        return new HashSet<>(LauncherPrefs.getPrefs(context).getStringSet(HIDE_APPS_PREF, new HashSet<>()));
    }

    private static void setHiddenApps(Context context, Set<String> components) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(HIDE_APPS_PREF, components);
        editor.apply();
    }

    public static void hideComponentSearch(Context context, ComponentKey key, boolean hidden) {
        // With the shared-search setting on, hiding from search writes to the grid's hidden set,
        // which also hides the app from the grid; otherwise only the search set changes.
        // isExcludedSearch reads the set chosen by the same setting.
        if (AppSettings.get(context).hideHiddenAppInSearch()) {
            setComponentNameState(context, key, hidden);
        } else {
            setComponentNameStateSearch(context, key, hidden);
        }

    }

    public static void invalidateAppVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);

        // update_needed is set by isNewUpdate; this only resends the version while that flag is
        // true and no update call is already running, and any failure is silently dropped.
        if (prefs.getBoolean("update_needed", false)) {
            if(!ApiService.INSTANCE.isAppUpdateInProgress()) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), packageInfo.versionCode);
                } catch (Exception e) {}
            }
        }
    }

    public static boolean hasToLockScreenNewUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        // The flag defaults to true, so the first call with the lock screen disabled returns true
        // and clears the flag; every later call returns false until the flag is reset.
        boolean hasUpdate = prefs.getBoolean("shown-lockscreen", true) && !AppSettings.get().isLockScreenEnable();
        if(hasUpdate){
            prefs.edit().putBoolean("shown-lockscreen", false).apply();
        }
        return hasUpdate;
    }

    public static void resetAccessibilityKilled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        // Removing the timestamp makes the next shouldShowKilledNotification call for
        // accessibility return true.
        sharedPreferences.edit().remove("check-killed_access").apply();
    }

    public static void resetNotificationKilled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("check-killed_noty").apply();
    }

    public static boolean shouldShowKilledNotification(Context context, boolean notification) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first call always passes the hour check.
        long lastCall = sharedPreferences.getLong("check-killed_"+(notification? "noty":"access"), 0);
        // The timestamp is overwritten on every call, even one that returns false, so the hour
        // counts from the most recent call rather than the last shown notification.
        sharedPreferences.edit().putLong("check-killed_"+(notification? "noty":"access"), System.currentTimeMillis() ).apply();
        // True only when more than 3,600,000 ms have passed; a call at 10:00 followed by one at
        // 10:30 returns false for the second.
        return System.currentTimeMillis()-lastCall > 1000*60*60;
    }

    public static int isNewUpdate(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P the long version code is read and narrowed to int; older releases use
            // the deprecated int field.
            int currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
            SharedPreferences prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
            // With no stored version the saved value is 65, so a first install with a code above
            // 65 is still treated as an upgrade.
            int saved = prefs.getInt("version", 65);
            if (currentVersion > saved) {
                // commit() writes synchronously, so the new version and the update_needed flag are
                // on disk before the migration steps and network calls below.
                prefs.edit().putInt("version", currentVersion).putBoolean("update_needed", true).commit();
                // Worked example: saved 40 runs updateToV54 and removes show-applock, but skips
                // clearDyApps because 40 is not above 54.
                if(saved<=53 && saved>=27) {
                    updateToV54(context);
                }
                if(saved<95){
                    prefs.edit().remove("show-applock").apply();
                }
                if(saved>54 && saved<77) {
                    clearDyApps(context);
                }
                ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), currentVersion);
                ApiService.INSTANCE.subscribeFirebase("version_"+currentVersion);
                ApiService.INSTANCE.unsubscribe("version_"+saved);
                // An upgrade returns the previous version code; no upgrade, or any exception,
                // returns 0.
                return saved;
            } else if(prefs.getBoolean("update_needed", false)) {
                ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), currentVersion);
                ApiService.INSTANCE.subscribeFirebase("version_"+currentVersion);
            }
        } catch (Exception e) {
        }
        return 0;
    }


    private static void updateToV54(Context context) {
        try {
            File dataDir = null;
            // Before Android N there is no getDataDir, so the data directory is taken as the
            // parent of the databases directory holding cmb_launcher.db; if that database is
            // missing, preference cleanup is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dataDir = context.getDataDir();
            } else {
                File file = context.getDatabasePath("cmb_launcher.db");

                if (file.exists()) {
                    try {
                        dataDir = file.getParentFile().getParentFile();
                    } catch (Exception e) {
                    }
                }
            }

            if (dataDir != null) {
                String[] prefs = {"dyTheme", "DyViewed", "DyLiked", "dyWishlist"};
                for (String pref : prefs) {
                    File file = new File(dataDir, "shared_prefs/" + pref + ".xml");
                    Log.e("FILE", pref + " => " + file.exists() + " => " + file.getAbsolutePath());
                    if (file.exists()) {
                        // The SharedPreferences instance is cleared first so the process's loaded
                        // copy is empty too, then the XML file itself is removed.
                        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
                        file.delete();
                    }
                }
            }

            // The database step has its own try, so an error there is logged and does not depend
            // on the preference cleanup above.
            try {
                File file = context.getDatabasePath("dy_themes.db");
                if (file.exists() && file.delete()) {
                    Log.d("DBFIle", "dy_themes: found and deleted");
                } else if (file.exists()) {
                    Log.d("DBFIle", "dy_themes: found but can't delete");
                } else {
                    Log.d("DBFIle", "dy_themes: not found");
                }
            } catch (Exception e) {
                Log.e("DBFIle", "Error while deleting database dy_themes", e);
            }
        } catch (Exception e) {
        }
    }

    private static void clearDyApps(Context context) {
        try {
            File database = context.getDatabasePath("dy_apps.db");
            if (database.exists()) {
                Log.d("DBFIle", "dy_apps: found");
                // The migration runs on the IO executor and this method returns at once, so
                // callers cannot assume the old rows are already copied when it returns.
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    try {
                        SQLiteDatabase oldDatabase = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                        Log.d("DBFIle", "db loaded");
                        // Both lists are read before the file is deleted; if reading throws, the
                        // inner catch logs the error and the file is left in place.
                        List oldThemes = DyThemesDatabase.Companion.getAllOldThemes(oldDatabase);
                        List oldWallpapers = DyThemesDatabase.Companion.getAllOldWallpapers(oldDatabase);
                        Log.d("DBFIle", "items=> " + oldThemes.size() + " wallpapers:=>" + oldWallpapers.size());
                        oldDatabase.close();

                        boolean deleted = database.delete();

                        if (deleted) {
                            Log.d("DBFIle", "dy_apps: found and deleted");
                        } else if (database.exists()) {
                            Log.d("DBFIle", "dy_apps: found but can't delete");
                        }

                        // Rows are bulk-inserted into DyThemesDatabase only when at least one
                        // theme or wallpaper was read; otherwise the old file is just deleted.
                        if (!oldThemes.isEmpty() || !oldWallpapers.isEmpty()) {
                            DyThemesDatabase.Companion.bulkInsert(context, oldThemes, oldWallpapers);
                            Log.d("DBFIle", "migrated items:themes " + oldThemes.size() + " wallpapers:" + oldWallpapers.size());
                        }else {
                            Log.d("DBFIle", "Not migrated migrated items:themes ");
                        }
                    } catch (Exception e) {
                        Log.e("DBFIle", "Error while migrating database dy_apps", e);
                    }
                });
            }else {
                Log.d("DBFIle", "dy_apps: not found");
            }
        } catch (Exception e) {
            Log.e("DBFIle", "Error while deleting database dy_apps", e);
        }
    }


    private static boolean isUpdateV2(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            SharedPreferences prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
            // Unlike isNewUpdate, a missing version reads as 0 here, which the saved > 0 check
            // treats as a fresh install.
            int saved = prefs.getInt("version", 0);
            // insertMasters runs on every call, whether or not the version changed.
            Helper.insertMasters(context);
            if (currentVersion > saved) {
                prefs.edit().putInt("version", currentVersion).apply();
                // True only for an upgrade from a stored version between 1 and 26; apply() stores
                // the new version either way.
                return saved < 27 && saved > 0;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void checkClearPrevPref(Context context) {
        if (isUpdateV2(context)) {
            try {
                File dataDir = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dataDir = context.getDataDir();
                } else {
                    File file = context.getDatabasePath("cmb_launcher.db");

                    if (file.exists()) {
                        try {
                            dataDir = file.getParentFile().getParentFile();
                        } catch (Exception e) {
                        }
                    }
                }

                if (dataDir != null) {
                    String[] prefs = {"app", "_pref_screenlock", "_search_settings", "_pref_screenlock", "_clean_pref", "_theme_rate", "AppGameConfig", "gdpr", "_theme", "config", "_weather", "smart_folder", "com.hdeva.launcher.custom.app.name", "_calendar", "update_", "_changes", "WallpaperCropActivity", "com.hdeva.launcher.custom.icon", "com.android.launcher3.device.prefs", "com.android.launcher3.managedusers.prefs", "launcher.preferences", "_permission"};
                    for (String pref : prefs) {
                        File file = new File(dataDir, "shared_prefs/" + pref + ".xml");
                        Log.e("FILE", pref + " => " + file.exists() + " => " + file.getAbsolutePath());
                        if (file.exists()) {
                            // Same order as in updateToV54: clear the cached preferences, then
                            // delete the file.
                            context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
                            file.delete();
                        }
                    }
                }

                // Each database is deleted in its own try, so one failure is logged and the rest
                // are still attempted.
                String[] dbs = {"launcher.db", "widgetpreviews.db", "saved_wallpaper_images.db", "app_icons.db"};

                for (String dbName : dbs) {
                    try {
                        File file = context.getDatabasePath(dbName);
                        if (file.exists() && file.delete()) {
                            Log.d("DBFIle", dbName + ": found and deleted");
                        } else if (file.exists()) {
                            Log.d("DBFIle", dbName + ": found but can't delete");
                        } else {
                            Log.d("DBFIle", dbName + ": not found");
                        }
                    } catch (Exception e) {
                        Log.e("DBFIle", "Error while deleting database " + dbName, e);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void migratePreferences(Context context) {
        try {
            // Each old entry is parsed into a ComponentKey and written back as its toString form,
            // so stored strings match what isHiddenApp compares against.
            ArrayList<String> hiddenApps = AppSettings.get(context).getHiddenAppsList();
            Set<String> keys = new HashSet<>();
            for (String entry : hiddenApps) {
                ComponentKey key = ComponentKey.fromString(entry, context);
                keys.add(key.toString());
            }
            // The new set replaces the stored one rather than merging with it, and the old list is
            // emptied afterwards so a second run finds nothing to migrate.
            setHiddenApps(context, keys);
            AppSettings.get(context).setHiddenAppsList(new ArrayList<>());

            ArrayList<String> hiddenSearch = SearchSettings.get(context).excludeAppInSearch();
            Set<String> keysSearch = new HashSet<>();
            for (String entry : hiddenSearch) {
                ComponentKey key = ComponentKey.fromString(entry, context);
                keysSearch.add(key.toString());
            }
            // Search exclusions follow the same parse, replace and clear steps; any exception
            // stops the remaining steps and is only printed.
            setHiddenAppsSearch(context, keysSearch);
            SearchSettings.get(context).excludeAppInSearch(new ArrayList<>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setComponentNameStateSearch(Context context,
                                                    ComponentKey key,
                                                    boolean hidden) {
        String keyString = key.toString();
        Set<String> hiddenSet = getHiddenAppsSearch(context);
        while (hiddenSet.contains(keyString)) {
            hiddenSet.remove(keyString);
        }

        if (hidden) {
            hiddenSet.add(keyString);
        }
        setHiddenAppsSearch(context, hiddenSet);
    }

    public static void lockComponent(Context context, ComponentKey key, boolean locked) {
        String keyString = key.toString();
        LockSetting.init(context);
        List<String> lockedSet = LockSetting.get().getLockedApps();
        // The locked apps form a List, so duplicates are possible; the loop removes every copy
        // before at most one is re-added.
        while (lockedSet.contains(keyString)) {
            lockedSet.remove(keyString);
        }

        if (locked) {
            lockedSet.add(keyString);
        }
        LockSetting.get().setLockedApps(lockedSet);
    }

    public static void onPackageRemoved(Context context, String packageName, UserHandle user) throws Exception {
        Set<String> hiddenSet = getHiddenApps(context);
        // Only the first hidden key matching the package and user is removed and saved before the
        // loop stops.
        for (String hiddenKey : hiddenSet) {
            ComponentKey key = ComponentKey.fromString(hiddenKey, context);
            // Entries that fail to parse as a ComponentKey are skipped rather than removed.
            if (key != null && key.componentName.getPackageName().equals(packageName) && Objects.equals(key.user, user)) {
                hiddenSet.remove(hiddenKey);
                setHiddenApps(context, hiddenSet);
                break;
            }
        }
        hiddenSet = getHiddenAppsSearch(context);
        for (String hiddenKey : hiddenSet) {
            ComponentKey key = ComponentKey.fromString(hiddenKey, context);
            if (key != null && key.componentName.getPackageName().equals(packageName) && Objects.equals(key.user, user)) {
                hiddenSet.remove(hiddenKey);
                setHiddenAppsSearch(context, hiddenSet);
                break;
            }
        }
    }

    public static boolean isExcludedSearch(Context context, ComponentKey key) {
        // The launcher's own activity, any class in its package whose name contains ".Launcher",
        // is always left out of search.
        if (key.componentName.getPackageName().equals("com.welrovan.smart.android.beta")
                && key.componentName.getClassName().contains(".Launcher"))
            return true;
        if (AppSettings.get(context).hideHiddenAppInSearch()) {
            return isHiddenApp(context, key);
        } else {
            return isExcludedSearchApp(context, key);
        }
    }

    public static boolean isExcludedSearchApp(Context context, ComponentKey key) {
        return getHiddenAppsSearch(context).contains(key.toString());
    }

    public static boolean isLockedApp(Context context, ComponentKey key) {
        // Reads LockSetting.get() without the init call that lockComponent makes first.
        return LockSetting.get().getLockedApps().contains(key.toString());
    }

    private static Set<String> getHiddenAppsSearch(Context context) {
        // Returns a copy, for the same reason as getHiddenApps.
        return new HashSet<>(LauncherPrefs.getPrefs(context).getStringSet(EXCLUDED_SEARCH_APPS_PREF, new HashSet<>()));
    }

    private static void setHiddenAppsSearch(Context context, Set<String> components) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(EXCLUDED_SEARCH_APPS_PREF, components);
        editor.apply();
    }

    public static void resetAppFilterSearch(Context context) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        // Clears only the search set; the grid's hidden set is left as it is.
        editor.putStringSet(EXCLUDED_SEARCH_APPS_PREF, new HashSet<String>());
        editor.apply();
    }
}
