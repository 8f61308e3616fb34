/*
 * Sorts the apps in the all-apps list into category folders on the desktop and writes them to the
 * launcher database. loadSmartFoldersIfNotLoaded reads two flags from the "smart_folder"
 * preferences on an IO thread. If neither flag is set and the model has callbacks, it sets
 * "folder_added" and queues this task. execute holds the model lock while it matches apps to
 * categories, builds the items and finds each one a cell; it then posts the added items to the
 * callbacks. The grid search here returns a screen id with a cell array and can open a new screen.
 */
package com.welrovan.smart.androidx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.util.LongSparseArray;
import android.util.Pair;

import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.logging.FileLog;
import com.android.launcher3.model.AddWorkspaceItemsTask;
import com.android.launcher3.model.AllAppsList;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.GridOccupancy;
import com.android.launcher3.util.IntArray;
import com.android.launcher3.util.PackageManagerHelper;
import com.welrovan.smart.android.beta.dytheme.utils.AppCategories;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class AddFolderItemsTask extends AddWorkspaceItemsTask {

    private static final String TAG = "AddFolderItemsTask";


    /**
     * Returns at once, because the check runs on the IO executor. With no callbacks registered,
     * the flag stays unset, so a later call can still queue the task.
     */
    public static void loadSmartFoldersIfNotLoaded(final Context context, final LauncherModel model) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            SharedPreferences sharedPrefs = context.getSharedPreferences("smart_folder", Context.MODE_PRIVATE);
            boolean foldersLoaded = sharedPrefs.getBoolean("folder_loaded_5", false);
            boolean foldersAdded = sharedPrefs.getBoolean("folder_added", false);

            if (!foldersLoaded && !foldersAdded) {
                BgDataModel.Callbacks[] callbacks = model.getCallbacks();
                if (callbacks.length == 0) return;
                // The flag is set before the task is queued, so a second call that reads it
                // afterwards sees true and does not queue it again.
                sharedPrefs.edit().putBoolean("folder_added", true).apply();
                model.enqueueModelUpdateTask(new AddFolderItemsTask());
            }
        });
    }

   /**
    * Starts with an empty item list; execute builds its own items and never reads the list passed
    * up.
    */
   public AddFolderItemsTask() {
        super(new ArrayList<>());
    }

    @Override
    public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {
        ArrayList<ItemInfo> addedItems = new ArrayList<>();
        IntArray addedWorkspaceScreens = new IntArray();

        // All model reads and database writes happen under the model lock; the UI callback is
        // scheduled only after the lock is released.
        synchronized (dataModel) {
            final IntArray workspaceScreens = dataModel.collectWorkspaceScreens();
            Context context = app.getContext();
            PackageManagerHelper pmHelper = new PackageManagerHelper(app.getContext());

            // Maps each category name to its package names. A category whose list is null can
            // still collect apps through the package manager's category check below.
            Map<String, List<String>> categoriesData = AppCategories.INSTANCE.getAllApps(app.getContext());

            List<ItemInfo> itemsToAdd = new ArrayList<>();
            for (String category : categoriesData.keySet()) {
                List<String> packagesForCategory = categoriesData.get(category);
                List<WorkspaceItemInfo> appsForCategory = new ArrayList<>();

                // Every app is checked against every category, and shortcutExists only looks at
                // items already in the model, so an app matched by two categories is added under
                // both.
                for (AppInfo appInfo : apps.data) {
                    String packageName = appInfo.getTargetComponent().getPackageName();
                    if (!pmHelper.isAppInstalled(packageName, appInfo.user)) {
                        continue;
                    }

                    boolean shouldAdd = false;

                    if (packagesForCategory != null && packagesForCategory.contains(packageName)) {
                        shouldAdd = true;
                    }
                    // Fallback match: the category the package manager reports must equal the map
                    // key exactly.
                    if (!shouldAdd) {
                        String categoryAndroid = pmHelper.getAppCategory(packageName);
                        if (categoryAndroid != null && categoryAndroid.equals(category)) {
                            shouldAdd = true;
                        }
                    }

                    if (!shouldAdd) {
                        continue;
                    }

                    List<LauncherActivityInfo> activities = pmHelper.getActivityList(packageName, appInfo.user);
                    boolean activityFound = activities != null && !activities.isEmpty();
                    if (!activityFound) {
                        continue;
                    }

                    // The item is built from this AppInfo's own launcher activity, so a package
                    // with several activities gives one icon per activity.
                    LauncherActivityInfo activity = activities.get(0);
                    for (LauncherActivityInfo candidate : activities) {
                        if (candidate.getComponentName().equals(appInfo.componentName)) activity = candidate;
                    }
                    WorkspaceItemInfo workspaceItem = new AppInfo(context, activity, appInfo.user).makeWorkspaceItem(context);
                    // Skips apps that already have a workspace shortcut with the same intent and
                    // user, so a second run adds no duplicate icons.
                    if (!shortcutExists(dataModel, workspaceItem.getIntent(), workspaceItem.user)) {

                        workspaceItem.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                        // The title is cleared and the default icon set first; the icon cache then
                        // fills both, at low resolution only if the item already asks for it.
                        workspaceItem.title = "";
                        workspaceItem.bitmap = app.getIconCache().getDefaultIcon(
                                workspaceItem.user);
                        app.getIconCache().getTitleAndIcon(workspaceItem, workspaceItem.usingLowResIcon());
                        appsForCategory.add(workspaceItem);
                    }

                }

                // Two or more apps become a folder titled with the category, exactly one is placed
                // as a plain icon, and a category with none adds nothing.
                if (appsForCategory.size() > 1) {
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.title = category;
                    folderInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                    folderInfo.spanX = 1;
                    folderInfo.spanY = 1;
                    folderInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
                    for (WorkspaceItemInfo workspaceItemInfo : appsForCategory) {
                        folderInfo.add(workspaceItemInfo, true);
                    }
                    itemsToAdd.add(folderInfo);

                } else if (appsForCategory.size() == 1) {
                    itemsToAdd.add(appsForCategory.get(0));
                }

            }

            for (ItemInfo itemInfo : itemsToAdd) {
                // entry[0] is used as the screen id and entry[1], entry[2] as the cell x and y;
                // any new screen is recorded in addedWorkspaceScreens.
                int[] entry = mItemSpaceFinder.findSpaceForItem(app, dataModel, workspaceScreens,
                        addedWorkspaceScreens, itemInfo.spanX, itemInfo.spanY);
                int screenId = entry[0];

                // The folder is written before its contents, which use folderInfo.id as their
                // container.
                getModelWriter().addItemToDatabase(itemInfo, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId, entry[1], entry[2]);

                if (itemInfo instanceof FolderInfo) {
                    FolderInfo folderInfo = (FolderInfo) itemInfo;
                    // Each app takes its place inside the folder, not the folder's cell.
                    for (int i = 0; i < folderInfo.contents.size(); i++) {
                        // Each app is stored on screen 0 at cell x i and cell y 0 of the folder,
                        // so the third app lands at x 2.
                        getModelWriter().addItemToDatabase(folderInfo.contents.get(i), folderInfo.id, 0, i, 0);
                    }
                }

                addedItems.add(itemInfo);
                FileLog.d(TAG, "Adding item info to workspace: " + itemInfo);
            }

        }

        // Nothing is bound when no item was added.
        if (!addedItems.isEmpty()) {
            scheduleCallbackTask(callbacks -> {
                final ArrayList<ItemInfo> addAnimated = new ArrayList<>();
                final ArrayList<ItemInfo> addNotAnimated = new ArrayList<>();

                if (!addedItems.isEmpty()) {
                    // Items on the same screen as the last added item are bound animated and the
                    // rest without animation. For example, items on screens 3, 3, 5 give one
                    // animated item (on 5) and two not animated.
                    ItemInfo info = addedItems.get(addedItems.size() - 1);
                    final int lastScreenId = info.screenId;
                    for (ItemInfo item : addedItems) {
                        if (item.screenId == lastScreenId) {
                            addAnimated.add(item);
                        } else {
                            addNotAnimated.add(item);
                        }
                    }
                }
                callbacks.bindAppsAdded(addedWorkspaceScreens, addNotAnimated, addAnimated);

            });
        }
    }

    protected void updateScreens(Context context, IntArray newScreens) {
    }

    /**
     * Groups desktop items by screen id, then tries the preferred screen, then screens from index
     * 1 upward. As a last resort it asks the settings provider for a new screen id and appends it.
     * The chosen cell is written into tmpCoordinates and returned with the screen id. The screen
     * at index 0 is never searched. It throws if even an empty new screen cannot fit spanX by
     * spanY.
     */
    @SuppressWarnings({"unchecked"})
    protected Pair<Integer, int[]> findSpaceForItem(
            LauncherAppState app, BgDataModel dataModel, IntArray screenIds,
            IntArray addedScreenIds, int spanX, int spanY) {
        int screenId = 0;
        boolean found = false;
        LongSparseArray<ArrayList<ItemInfo>> screenItems = new LongSparseArray<>();

        synchronized (dataModel) {
            for (ItemInfo item : dataModel.itemsIdMap) {
                if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                    ArrayList<ItemInfo> items = screenItems.get(item.screenId);
                    if (items == null) {
                        items = new ArrayList<>();
                        screenItems.put(item.screenId, items);
                    }
                    items.add(item);
                }
            }
        }

        int[] tmpCoordinates = new int[2];
        int screenCount = screenIds.size();
        // Prefer the second screen when there are screens, otherwise the first
        final int preferredIndex = screenIds.isEmpty() ? 0 : 1;
        // With exactly one screen, preferredIndex is 1 and 1 < 1 fails, as does the loop below, so
        // the item goes to a new screen.
        if (preferredIndex < screenCount) {
            screenId = screenIds.get(preferredIndex);
            found = findNextAvailableIconSpaceInScreen(app,
                    screenItems.get(screenId), tmpCoordinates, spanX, spanY);

        }

        // Not found, then check the remaining screens in order.
        if (!found) {
            for (int index = 1; index < screenCount; index++) {
                screenId = screenIds.get(index);
                found = findNextAvailableIconSpaceInScreen(app, screenItems.get(screenId), tmpCoordinates, spanX, spanY);
                if (found) {
                    break;
                }
            }
        }

        if (!found) {
            // Still no position found. Add a new screen to the end.
            screenId = LauncherSettings.Settings.call(app.getContext().getContentResolver(),
                    "generate_new_screen_id").getInt("value");

            // Save the screen id for binding in the workspace
            screenIds.add(screenId);
            // Also added to addedScreenIds so the caller can bind the new screen along with the
            // items.
            addedScreenIds.add(screenId);
            // If we still can't find an empty space, then God help us all!
            if (!findNextAvailableIconSpaceInScreen(app, screenItems.get(screenId), tmpCoordinates, spanX, spanY)) {
                throw new RuntimeException("Can't find space to add the item");
            }
        }

        return Pair.create(screenId, tmpCoordinates);
    }

    /**
     * Builds a fresh occupancy grid of the profile's columns and rows and marks each item's cells;
     * a null list counts as an empty screen. It then asks for a vacant spanX by spanY block, and
     * the cell found is written into tmpCoordinates.
     */
    private boolean findNextAvailableIconSpaceInScreen(LauncherAppState app, ArrayList<ItemInfo> screenItems, int[] tmpCoordinates, int spanX, int spanY) {
        InvariantDeviceProfile profile = app.getInvariantDeviceProfile();
        GridOccupancy occupied = new GridOccupancy(profile.numColumns, profile.numRows);
        if (screenItems != null) {
            for (ItemInfo item : screenItems) {
                occupied.markCells(item, true);
            }
        }
        return occupied.findVacantCell(tmpCoordinates, spanX, spanY);
    }

}
