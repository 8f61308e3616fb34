/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.UserHandle;

import com.android.launcher3.icons.IconCache;
import com.android.launcher3.model.AddWorkspaceItemsTask;
import com.android.launcher3.model.AllAppsList;
import com.android.launcher3.model.BaseModelUpdateTask;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.ModelDbController;
import com.android.launcher3.model.ModelDelegate;
import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.Executors;
import com.android.launcher3.util.IntArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the placed items and the launchable apps on the model thread and hands them to the
 * registered callbacks on the main thread.
 */
public class LauncherModel {
    private final LauncherAppState mApp;
    private final IconCache mIconCache;
    private final BgDataModel mBgDataModel = new BgDataModel();
    private final AllAppsList mBgAllAppsList;
    private final ModelDbController mDb;
    private final ModelWriter mWriter;
    private final CopyOnWriteArrayList<BgDataModel.Callbacks> mCallbacks = new CopyOnWriteArrayList<>();
    private boolean mWorkspaceLoaded;

    public LauncherModel(LauncherAppState app, IconCache iconCache, AppFilter appFilter) {
        mApp = app;
        mIconCache = iconCache;
        mBgAllAppsList = new AllAppsList(iconCache, appFilter);
        mDb = new ModelDbController(app.getContext());
        mWriter = new ModelWriter(mBgDataModel, mDb);
    }

    public void addCallbacks(BgDataModel.Callbacks callbacks) {
        mCallbacks.addIfAbsent(callbacks);
    }

    public void removeCallbacks(BgDataModel.Callbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public BgDataModel.Callbacks[] getCallbacks() {
        return mCallbacks.toArray(new BgDataModel.Callbacks[0]);
    }

    public ModelWriter getWriter() {
        return mWriter;
    }

    public BgDataModel getBgDataModel() {
        return mBgDataModel;
    }

    /** Loads (the saved items only the first time) and binds everything to the callbacks. */
    public void startLoader() {
        Executors.MODEL_EXECUTOR.post(() -> {
            if (!mWorkspaceLoaded) {
                loadWorkspace();
                mWorkspaceLoaded = true;
            }
            loadAllApps();
            if (mDb.takeEmptyDatabaseCreated()) loadDefaultWorkspace();
            final IntArray screens = mBgDataModel.collectWorkspaceScreens();
            final ArrayList<ItemInfo> items;
            synchronized (mBgDataModel) {
                items = new ArrayList<>(mBgDataModel.workspaceItems);
            }
            final AppInfo[] apps = mBgAllAppsList.data.toArray(new AppInfo[0]);
            Executors.MAIN_EXECUTOR.post(() -> {
                for (BgDataModel.Callbacks cb : getCallbacks()) {
                    cb.bindScreens(screens);
                    cb.bindItems(items, false);
                    cb.bindAllApplications(apps);
                    cb.finishBindingItems();
                }
                ModelDelegate.modelLoaded = true;
            });
        });
    }

    /** Reads the app list again (after an install, removal or a filter change) and rebinds it. */
    public void reloadApps(final String... changedPackages) {
        Executors.MODEL_EXECUTOR.post(() -> {
            UserHandle me = Process.myUserHandle();
            for (String pkg : changedPackages) mIconCache.removeIconsForPkg(pkg, me);
            loadAllApps();
            final AppInfo[] apps = mBgAllAppsList.data.toArray(new AppInfo[0]);
            Executors.MAIN_EXECUTOR.post(() -> {
                for (BgDataModel.Callbacks cb : getCallbacks()) cb.bindAllApplications(apps);
            });
        });
    }

    public void enqueueModelUpdateTask(BaseModelUpdateTask task) {
        task.init(mApp, this, mBgDataModel, mBgAllAppsList, Executors.MAIN_EXECUTOR);
        Executors.MODEL_EXECUTOR.post(task);
    }

    private void loadWorkspace() {
        List<ItemInfo> saved = mDb.loadAll();
        synchronized (mBgDataModel) {
            mBgDataModel.clear();
            // Titles and icons are filled by loadAllApps, which always follows.
            for (ItemInfo item : saved) mBgDataModel.addItem(item);
        }
    }

    /**
     * The first dock and desktop of a new database. When the onboarding's smart folders were
     * declined (its prefs "smart_folder" hold "folder_added" before the first load), every app not
     * in the dock gets its icon on the desktop; otherwise the app's smart folder task fills it.
     */
    private void loadDefaultWorkspace() {
        Context context = mApp.getContext();
        loadDefaultHotseat(context);
        if (!context.getSharedPreferences("smart_folder", Context.MODE_PRIVATE)
                .getBoolean("folder_added", false)) {
            return;
        }
        List<WorkspaceItemInfo> icons = new ArrayList<>();
        synchronized (mBgDataModel) {
            for (AppInfo app : mBgAllAppsList.data) icons.add(app.makeWorkspaceItem(context));
        }
        enqueueModelUpdateTask(new AddWorkspaceItemsTask(icons));
    }

    /**
     * The dock of a new database: the apps onboarding chose (prefs "hotseat": "apps", flattened
     * component names) in all apps' order, around the all-apps button's cell unless "no_all_apps".
     */
    private void loadDefaultHotseat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hotseat", Context.MODE_PRIVATE);
        Set<String> chosen = prefs.getStringSet("apps", Collections.emptySet());
        int allAppsCell = prefs.getBoolean("no_all_apps", false)
                ? -1 : mApp.getInvariantDeviceProfile().hotseatAllAppsCell;
        int cell = 0;
        synchronized (mBgDataModel) {
            for (AppInfo app : mBgAllAppsList.data) {
                if (!chosen.contains(app.componentName.flattenToString())) continue;
                if (cell == allAppsCell) cell++;
                mWriter.addItemToDatabase(app.makeWorkspaceItem(context),
                        LauncherSettings.Favorites.CONTAINER_HOTSEAT, 0, cell++, 0);
            }
        }
    }

    /** Every MAIN/LAUNCHER activity of the current user, through the filter, sorted by label. */
    private void loadAllApps() {
        Context context = mApp.getContext();
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(main, 0);
        UserHandle user = Process.myUserHandle();
        synchronized (mBgDataModel) {
            mBgAllAppsList.clear();
            for (ResolveInfo ri : activities) {
                if (ri.activityInfo == null) continue;
                ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                AppInfo app = new AppInfo(cn, ri.loadLabel(pm), user);
                mBgAllAppsList.add(app);
            }
            final Collator collator = Collator.getInstance();
            Collections.sort(mBgAllAppsList.data, (a, b) -> collator.compare(
                    String.valueOf(a.title), String.valueOf(b.title)));
            // Placed shortcuts of apps that are gone are kept but show the default icon.
            for (ItemInfo item : mBgDataModel.itemsIdMap) {
                if (item instanceof WorkspaceItemInfo) {
                    mIconCache.getTitleAndIcon((WorkspaceItemInfo) item, false);
                }
            }
        }
    }
}
