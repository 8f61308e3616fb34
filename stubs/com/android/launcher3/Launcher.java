/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.launcher3.allapps.LauncherAllAppsContainerView;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.folder.Folder;
import com.android.launcher3.folder.FolderIcon;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.statemanager.StateManager;
import com.android.launcher3.util.IntArray;
import com.android.launcher3.util.RunnableList;
import com.android.launcher3.util.TouchController;
import com.android.launcher3.views.ActivityContext;
import com.android.launcher3.views.OptionsPopupView;
import com.android.launcher3.views.Scrim;
import com.welrovan.smart.androidx.CMMAppFilter;
import com.welrovan.smart.androidx.state.OptionStateHandler;
import com.welrovan.smart.androidx.state.SearchTransitionController;
import com.welrovan.smart.androidx.utils.LeanSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The home screen activity. Unless shouldSkip(), onCreate shows R.layout.launcher, calls
 * setupViews(), then loads the placed items and the launchable apps (through the app filter) and
 * binds them: bindScreens, the items, all apps, then onLoadCompleted(). Binding waits until the
 * activity is resumed with the screen on. The on* hooks below are called when their names say.
 */
public abstract class Launcher extends Activity implements ActivityContext, BgDataModel.Callbacks {
    private static final String TAG = "Launcher";

    /** Set by subclasses; told every finished state change when it is a StateHandler. */
    protected SearchTransitionController mSearchTransitionController;
    /** Set by subclasses; told every finished state change when it is a StateHandler. */
    protected OptionStateHandler mOptionStateHandler;
    protected DeviceProfile mDeviceProfile;
    /** The app version an upgrade came from; 0 when there was none. Set at start; subclasses clear it. */
    public int olderVersion;
    /** Set while a theme is being applied; the subclass skips its resume and stop work then. */
    protected boolean isThemeLoading;

    private LauncherAppState mApp;
    private LauncherModel mModel;
    private StateManager mStateManager;
    private DragLayer mDragLayer;
    private View mWorkspaceContainer;
    private Workspace<PageIndicatorDots> mWorkspace;
    private ViewGroup mHotseat;
    private LauncherAllAppsContainerView mAppsView;
    private Scrim mScrimView;

    private final ArrayList<DeviceProfile.OnDeviceProfileChangeListener> mDeviceProfileListeners = new ArrayList<>();
    private final ArrayList<Runnable> mOnResumeCallbacks = new ArrayList<>();
    private final ArrayList<RunnableList> mPendingLaunchCallbacks = new ArrayList<>();
    private final LinkedHashSet<String> mChangedPackages = new LinkedHashSet<>();
    private boolean mPaused = true;
    private boolean mHasBeenResumed;
    private boolean mScreenOn = true;
    private boolean mUserActive;
    private boolean mWorkspaceLoading = true;
    private BroadcastReceiver mScreenReceiver;
    private BroadcastReceiver mPackageReceiver;
    private WallpaperManager.OnColorsChangedListener mColorsListener;

    private final View.OnClickListener mItemClickListener = this::onItemClick;

    /** The launcher a view's context belongs to. */
    public static Launcher getLauncher(Context context) {
        return ActivityContext.lookupContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldSkip()) return;
        olderVersion = CMMAppFilter.isNewUpdate(this);
        mApp = LauncherAppState.getInstance(this);
        mModel = mApp.getModel();
        mDeviceProfile = new DeviceProfile(this, mApp.getInvariantDeviceProfile());
        mStateManager = new StateManager(this);
        PowerManager pm = getSystemService(PowerManager.class);
        mScreenOn = pm == null || pm.isInteractive();

        setContentView(R.layout.launcher);
        setupViews();
        mDragLayer.setTouchControllers(createTouchControllers());
        mStateManager.goToState(LauncherState.NORMAL, false);

        registerScreenReceiver();
        registerPackageReceiver();
        registerWallpaperColorsListener();
        subscribeToPushService();

        mModel.addCallbacks(this);
        mModel.startLoader();
    }

    /** Finds the launcher's views in R.layout.launcher. Subclasses add theirs after super. */
    protected void setupViews() {
        mDragLayer = findViewById(R.id.drag_layer);
        mWorkspaceContainer = findViewById(R.id.workspace_container);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.setPageIndicator(findViewById(R.id.page_indicator));
        mHotseat = findViewById(R.id.hotseat);
        if (getSharedPreferences("hotseat", MODE_PRIVATE).getBoolean("no_all_apps", false)) {
            findViewById(R.id.all_apps_button).setVisibility(View.GONE);
        }
        mAppsView = findViewById(R.id.apps_view);
        mAppsView.setDrawerMode(LeanSettings.isDrawerHorizontal(this));
        View scrim = findViewById(R.id.scrim_view);
        mScrimView = scrim instanceof Scrim ? (Scrim) scrim : null;
    }

    /** Touch handlers offered each touch before the launcher's views; none by default. */
    protected TouchController[] createTouchControllers() {
        return new TouchController[0];
    }

    /** True when this instance only redirects and must not set up the launcher. */
    protected boolean shouldSkip() {
        return false;
    }

    // ---- lifecycle ----

    @Override
    protected void onStart() {
        super.onStart();
        mUserActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldSkip()) return;
        mPaused = false;
        mHasBeenResumed = true;
        runResumeCallbacks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Launches are complete once the launched app covers the launcher.
        ArrayList<RunnableList> launched = new ArrayList<>(mPendingLaunchCallbacks);
        mPendingLaunchCallbacks.clear();
        for (RunnableList list : launched) list.executeAllAndDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUserActive = false;
    }

    @Override
    protected void onDestroy() {
        if (mModel != null) mModel.removeCallbacks(this);
        if (mScreenReceiver != null) unregisterReceiver(mScreenReceiver);
        if (mPackageReceiver != null) unregisterReceiver(mPackageReceiver);
        if (mColorsListener != null && Utilities.ATLEAST_O_MR1) {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            if (wm != null) wm.removeOnColorsChangedListener(mColorsListener);
        }
        mScreenReceiver = null;
        mPackageReceiver = null;
        mColorsListener = null;
        super.onDestroy();
    }

    /** Home pressed while home: closes panels, returns to NORMAL, then to the first page. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (shouldSkip() || mStateManager == null) return;
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) return;
        boolean alreadyHome = mHasBeenResumed && !mPaused;
        AbstractFloatingView.closeAllOpenViews(this, alreadyHome);
        if (!isInState(LauncherState.NORMAL)) {
            mStateManager.goToState(LauncherState.NORMAL, alreadyHome);
        } else if (alreadyHome) {
            mWorkspace.moveToDefaultScreen();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /** Back closes an open panel, else leaves any state but NORMAL. The launcher never finishes. */
    protected void handleBackPressed() {
        if (mStateManager == null) return;
        AbstractFloatingView open = AbstractFloatingView.getOpenView(this, AbstractFloatingView.TYPE_ALL);
        if (open != null) {
            open.close(true);
        } else if (!isInState(LauncherState.NORMAL)) {
            mStateManager.goToState(LauncherState.NORMAL);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mApp == null) return;
        mDeviceProfile = new DeviceProfile(this, mApp.getInvariantDeviceProfile());
        for (DeviceProfile.OnDeviceProfileChangeListener l : new ArrayList<>(mDeviceProfileListeners)) {
            l.onDeviceProfileChanged(mDeviceProfile);
        }
        if (mDragLayer != null) mDragLayer.setInsets(new Rect(mDragLayer.getInsets()));
    }

    // ---- waiting for resume ----

    /**
     * Runs the task once the launcher is resumed with the screen on. Returns true when the task
     * was kept for later, false when the caller can go on now. Kept tasks run in order.
     */
    public boolean waitUntilScreenOnAndResume(Runnable task) {
        if (mPaused || !mScreenOn || !mOnResumeCallbacks.isEmpty()) {
            mOnResumeCallbacks.add(task);
            return true;
        }
        return false;
    }

    private void runResumeCallbacks() {
        if (mPaused || !mScreenOn) return;
        ArrayList<Runnable> tasks = new ArrayList<>(mOnResumeCallbacks);
        mOnResumeCallbacks.clear();
        for (Runnable r : tasks) r.run();
    }

    // ---- receivers ----

    private void registerScreenReceiver() {
        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                mScreenOn = on;
                onScreenOnChange(on);
                if (on) runResumeCallbacks();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerSystemReceiver(mScreenReceiver, filter);
    }

    private void registerPackageReceiver() {
        mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                String pkg = data == null ? null : data.getSchemeSpecificPart();
                if (pkg == null) return;
                mChangedPackages.add(pkg);
                mModel.reloadApps(pkg);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerSystemReceiver(mPackageReceiver, filter);
    }

    /** The filters hold system broadcasts only, so nothing else needs to reach them. */
    private void registerSystemReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Utilities.ATLEAST_T) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerWallpaperColorsListener() {
        if (!Utilities.ATLEAST_O_MR1) return;
        WallpaperManager wm = WallpaperManager.getInstance(this);
        if (wm == null) return;
        mColorsListener = (colors, which) -> {
            if ((which & WallpaperManager.FLAG_SYSTEM) != 0) onWallpaperColorsChanged(colors);
        };
        wm.addOnColorsChangedListener(mColorsListener, new Handler(Looper.getMainLooper()));
    }

    /** Called on every SCREEN_ON (true) and SCREEN_OFF (false); screen off closes open panels. */
    public void onScreenOnChange(boolean isOn) {
        if (!isOn) AbstractFloatingView.closeAllOpenViews(this, false);
    }

    /** Called when the system wallpaper's colors change. */
    public void onWallpaperColorsChanged(WallpaperColors colors) {
        if (mScrimView != null) mScrimView.onWallpaperColorsChanged(colors);
    }

    /** Called while all apps opens (progress to 1) or closes (to 0). */
    public void onAllAppsTransition(float progress) {
        if (mScrimView != null) mScrimView.setProgress(progress);
    }

    /** Called with the packages whose apps changed, once all apps shows the change. */
    public void updateSearchQuery(String... packages) {
        mAppsView.updateSuggestions();
    }

    /** Hook for the subclass to register for pushed messages; called once from onCreate. */
    public void subscribeToPushService() {
    }

    // ---- binding (BgDataModel.Callbacks) ----

    @Override
    public void bindScreens(IntArray orderedScreenIds) {
        mWorkspace.removeAllWorkspaceScreens();
        for (int i = 0; i < orderedScreenIds.size(); i++) {
            mWorkspace.insertNewWorkspaceScreen(orderedScreenIds.get(i));
        }
    }

    @Override
    public void bindItems(final List<ItemInfo> items, final boolean forceAnimateIcons) {
        if (waitUntilScreenOnAndResume(() -> bindItems(items, forceAnimateIcons))) return;
        for (ItemInfo item : items) {
            boolean inHotseat = item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT;
            if (!item.isOnDesktop() && !inHotseat) continue;
            View view = mWorkspace.createItemView(item, mItemClickListener);
            if (view == null) continue;
            if (inHotseat) {
                addToHotseat(view, item.cellX);
            } else {
                mWorkspace.addInScreen(view, item);
            }
            if (forceAnimateIcons) {
                view.setScaleX(0f);
                view.setScaleY(0f);
                view.animate().scaleX(1f).scaleY(1f).setDuration(250).start();
            }
        }
    }

    /** The dock (one row) keeps its icons in cell order around the all-apps button's cell. */
    private void addToHotseat(View view, int cellX) {
        int index = 0;
        for (int i = 0; i < mHotseat.getChildCount(); i++) {
            Object tag = mHotseat.getChildAt(i).getTag();
            int cell = tag instanceof ItemInfo ? ((ItemInfo) tag).cellX : mDeviceProfile.inv.hotseatAllAppsCell;
            if (cell < cellX) index = i + 1;
        }
        mHotseat.addView(view, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    public void bindAppsAdded(final IntArray newScreens, final ArrayList<ItemInfo> addNotAnimated,
            final ArrayList<ItemInfo> addAnimated) {
        if (waitUntilScreenOnAndResume(() -> bindAppsAdded(newScreens, addNotAnimated, addAnimated))) {
            return;
        }
        if (newScreens != null) {
            for (int i = 0; i < newScreens.size(); i++) mWorkspace.insertNewWorkspaceScreen(newScreens.get(i));
        }
        if (addNotAnimated != null) bindItems(addNotAnimated, false);
        if (addAnimated != null && !addAnimated.isEmpty()) {
            bindItems(addAnimated, true);
            ItemInfo last = addAnimated.get(addAnimated.size() - 1);
            View page = mWorkspace.getScreenWithId(last.screenId);
            for (int i = 0; i < mWorkspace.getPageCount(); i++) {
                if (mWorkspace.getPageAt(i) == page) mWorkspace.snapToPage(i, true);
            }
        }
    }

    @Override
    public void bindAllApplications(final AppInfo[] apps) {
        if (waitUntilScreenOnAndResume(() -> bindAllApplications(apps))) return;
        mAppsView.setApps(apps);
        if (!mChangedPackages.isEmpty()) {
            String[] changed = mChangedPackages.toArray(new String[0]);
            mChangedPackages.clear();
            updateSearchQuery(changed);
        }
    }

    @Override
    public void finishBindingItems() {
        if (waitUntilScreenOnAndResume(this::finishBindingItems)) return;
        mWorkspaceLoading = false;
        onLoadCompleted();
    }

    /** Called once the first load is bound; shows the first page. */
    public void onLoadCompleted() {
        mWorkspace.moveToDefaultScreenNoAmin();
    }

    public boolean isWorkspaceLoading() {
        return mWorkspaceLoading;
    }

    // ---- launching ----

    public View.OnClickListener getItemOnClickListener() {
        return mItemClickListener;
    }

    private void onItemClick(View v) {
        if (!(v.getTag() instanceof ItemInfo)) return;
        if (mWorkspace.isSwitchingState()) return;
        ItemInfo info = (ItemInfo) v.getTag();
        if (info instanceof FolderInfo) {
            if (v instanceof FolderIcon) Folder.open((FolderIcon) v);
        } else if (info.getIntent() != null) {
            startActivitySafely(v, info.getIntent(), info);
        }
    }

    /**
     * Starts the item's activity and reports the launch through addToLog. Returns a list run
     * when the launched app covers the launcher, or null when nothing started.
     */
    public RunnableList startActivitySafely(View v, Intent intent, ItemInfo item) {
        RunnableList result = startActivitySafelyOnly(v, intent, item);
        if (result != null && item != null) addToLog(v, item);
        return result;
    }

    /** Only starts the activity; null when it could not be started. */
    public RunnableList startActivitySafelyOnly(View v, Intent intent, ItemInfo item) {
        Intent launch = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (v != null) {
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            launch.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight()));
        }
        try {
            startActivity(launch);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Unable to launch " + intent, e);
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return null;
        }
        RunnableList list = new RunnableList();
        mPendingLaunchCallbacks.add(list);
        return list;
    }

    /** Called for each item launched from a view. */
    public void addToLog(View v, ItemInfo info) {
        Log.d(TAG, "Launched " + info);
    }

    // ---- taps and menu buttons ----

    /** A tap on empty workspace space: closes any open panel. */
    public void handleHomeTap() {
        AbstractFloatingView.closeAllOpenViews(this);
    }

    /** A long press on empty workspace space at (x, y): opens the option menu. */
    public void showDefaultOptions(float x, float y) {
        if (isInState(LauncherState.NORMAL)) mStateManager.goToState(LauncherState.OPTION_MENU);
    }

    /** The all apps button (android:onClick in the layout). */
    public void onClickAllAppsButton(View v) {
        if (isInState(LauncherState.NORMAL)) mStateManager.goToState(LauncherState.ALL_APPS);
    }

    /** The search bar in all apps. */
    public void openSearchFromDrawer(View v) {
        mStateManager.goToState(LauncherState.SEARCH);
    }

    public void onClickWidgetButton(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        OptionsPopupView.openWidgets(this);
    }

    public void onClickWallpaper(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        startMenuActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }

    /** The plain launcher has no hidden apps screen; the menu just closes. */
    public void onClickHiddenApps(View v) {
        mStateManager.goToState(LauncherState.NORMAL);
    }

    public void onClickDesktopEffect(View v) {
        mStateManager.goToState(LauncherState.EDIT_MODE);
    }

    public void onClickThemeButton(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        startMenuActivity(new Intent(this, getThemesActivity()));
    }

    public void onClickSettingButton(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        startMenuActivity(new Intent(this, getSettingsClass()));
    }

    public void onClickSystemSettings(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        startMenuActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public void onClickManageAppsButton(View v) {
        mStateManager.goToState(LauncherState.NORMAL, false);
        startMenuActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
    }

    private void startMenuActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /** The first-run screen a redirecting instance opens. */
    public abstract Class<? extends Activity> getSplashActivity();

    public abstract Class<? extends Activity> getThemesActivity();

    public abstract Class<? extends Activity> getSettingsClass();

    // ---- accessors ----

    public LauncherModel getModel() {
        return mModel;
    }

    public StateManager getStateManager() {
        return mStateManager;
    }

    public boolean isInState(LauncherState state) {
        return mStateManager != null && mStateManager.getState() == state;
    }

    public Workspace<PageIndicatorDots> getWorkspace() {
        return mWorkspace;
    }

    /** What stays shown under the option menu and effects: workspace, indicator, buttons. */
    public View getWorkspaceContainer() {
        return mWorkspaceContainer != null ? mWorkspaceContainer : mWorkspace;
    }

    public LauncherAllAppsContainerView getAppsView() {
        return mAppsView;
    }

    /** The scrim behind all apps (R.id.scrim_view). */
    public Scrim getScrimView() {
        return mScrimView;
    }

    /** The background layer (R.id.background_blur_view) when it is a Scrim, else null. */
    public Scrim getBackground() {
        View v = findViewById(R.id.background_blur_view);
        return v instanceof Scrim ? (Scrim) v : null;
    }

    /** The view a state shows; null for NORMAL, which shows the workspace container. */
    public View getStateView(LauncherState state) {
        if (state == LauncherState.ALL_APPS) return mAppsView;
        if (state == LauncherState.SEARCH) return findViewById(R.id.search_view);
        if (state == LauncherState.OPTION_MENU) return findViewById(R.id.option_view);
        if (state == LauncherState.EDIT_MODE) return findViewById(R.id.effects_container);
        return null;
    }

    /** The subclass's state controllers that want to hear state changes. */
    public List<StateManager.StateHandler> getStateHandlers() {
        List<StateManager.StateHandler> handlers = new ArrayList<>();
        Object[] candidates = {mSearchTransitionController, mOptionStateHandler};
        for (Object o : candidates) {
            if (o instanceof StateManager.StateHandler) handlers.add((StateManager.StateHandler) o);
        }
        return handlers;
    }

    public boolean hasBeenResumed() {
        return mHasBeenResumed;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /** True while the launcher is started (visible to the user). */
    public boolean isUserActive() {
        return mUserActive;
    }

    // ---- ActivityContext ----

    @Override
    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    @Override
    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    @Override
    public void addOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener) {
        if (!mDeviceProfileListeners.contains(listener)) mDeviceProfileListeners.add(listener);
    }

    @Override
    public void removeOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener) {
        mDeviceProfileListeners.remove(listener);
    }
}
