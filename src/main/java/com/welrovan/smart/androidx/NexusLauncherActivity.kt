/*
 * Extends the base Launcher activity with home gestures, a custom left content page, search and
 * option-menu states, drawer and desktop effect pickers, flashlight control, booster results and
 * theme-driven restarts. onCreate may send the user to a splash activity and set isSkip. When
 * isSkip is set, onReadyState, onResume, onNewIntent, back handling and onDestroy skip their own
 * work. onReadyState registers two receivers that hold the activity weakly; they react to theme,
 * webview, wallpaper and flashlight broadcasts, and onDestroy unregisters them. Most option-menu
 * clicks first take the state manager back to NORMAL and run their action in that transition's
 * success callback; from any other state they run it at once. Restart requests travel through the
 * SharedValues flags and are acted on in onResume or onNewIntent by finishing, relaunching and
 * killing the process.
 */
package com.welrovan.smart.androidx

import android.Manifest.permission
import android.app.Activity
import android.app.WallpaperColors
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Log
import android.view.View
import android.view.ViewStub
import com.welrovan.smart.android.beta.common.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.launcher3.AbstractFloatingView
import com.android.launcher3.DropTarget
import com.android.launcher3.Launcher
import com.android.launcher3.LauncherState
import com.android.launcher3.R
import com.android.launcher3.Workspace
import com.android.launcher3.allapps.LauncherAllAppsContainerView
import com.android.launcher3.anim.AnimatorListeners.forSuccessCallback
import com.android.launcher3.config.FeatureFlags
import com.android.launcher3.folder.Folder
import com.android.launcher3.model.ModelDelegate
import com.android.launcher3.model.data.AppInfo
import com.android.launcher3.model.data.ItemInfo
import com.android.launcher3.notification.NotificationListener
import com.android.launcher3.util.IntArray
import com.android.launcher3.util.TouchController
import com.android.launcher3.views.OptionsPopupView
import com.android.launcher3.widget.picker.WidgetsFullSheet
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.blur.BlurBackgroundView
import com.welrovan.smart.android.beta.common.Crash.Screens
import com.welrovan.smart.android.beta.common.Crash.logScreenView
import com.welrovan.smart.android.beta.config.HomeUtils
import com.welrovan.smart.android.beta.lock.AccessibilityUtils
import com.welrovan.smart.android.beta.search.utils.FlashlightController
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LauncherAction
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.blur.BlurImageTask
import com.welrovan.smart.android.beta.theme.blur.ImageUtils
import com.welrovan.smart.android.beta.utils.ConsentHelper
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.utils.Tool
import com.welrovan.smart.android.beta.weather.WeatherActivity
import com.welrovan.smart.android.beta.widget.IContentLeftPage
import com.welrovan.smart.android.beta.wizard.CleanWizard
import com.welrovan.smart.android.beta.wizard.CustomToast
import com.welrovan.smart.android.beta.wizard.DialogUtils
import com.welrovan.smart.android.beta.wizard.WelcomeWizard
import com.welrovan.smart.androidx.apps.AppsPagedView
import com.welrovan.smart.androidx.callbacks.CustomContentCallbacks
import com.welrovan.smart.androidx.qsb.AllAppsFakeQsbLayout
import com.welrovan.smart.androidx.search.ActivitySearchContainerView
import com.welrovan.smart.androidx.search.LauncherSearchContainerView
import com.welrovan.smart.androidx.state.OptionStateHandler
import com.welrovan.smart.androidx.state.SearchTransitionController
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import com.welrovan.smart.androidx.touch.GestureSwipeController
import com.welrovan.smart.androidx.utils.AddFolderItemsTask
import com.welrovan.smart.androidx.view.MenuOverviewLayout
import com.welrovan.smart.androidx.widget.BoosterView
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Subclasses supply the notification listener class, drawer settings, the hidden apps screen and
 * the killed-service check. This class implements LauncherAction's gesture callback so that
 * gesture actions can call back into it.
 */
abstract class NexusLauncherActivity : Launcher(), LauncherAction.LauncherGestureCallback {
    /**
     * Built on first use, which is initEffectLayout during onReadyState. The one adapter serves
     * both the drawer and the desktop effect lists, and setDrawerMode switches between them.
     */
    private val mEffectAdapter: EffectAdapter by lazy {
        EffectAdapter(this)
    }
    /**
     * Recent-app source: addToLog feeds it and recentAppsList reads from it.
     */
    private val appPredictor: AppPredictor by lazy {
        AppPredictor(this)
    }
    private val flashlightController: FlashlightController by lazy {
        FlashlightController(this)
    }
    /**
     * Set in addToCustomContentPage. It is null while the left page is turned off or not yet
     * bound, so every use checks for null first.
     */
    private var leftPage: IContentLeftPage? = null
    /**
     * Looked up in setupViews; it stays null if the layout has no search_view.
     */
    var searchView: ActivitySearchContainerView<Launcher>? = null
        protected set
    /**
     * Set once onCreate hands off to the splash screen and never cleared for this instance; the
     * lifecycle overrides test it to skip their setup and cleanup.
     */
    private var isSkip = false

    /**
     * Runs the configured home gesture action. ACTION_NONE leaves the tap with no effect.
     */
    override fun handleHomeTap() {
        if (AppSettings.get().getGestureHomeAction() != LauncherAction.ACTION_NONE) {
            LauncherAction.onAction(AppSettings.get().getGestureHomeAction(), this)
        }
    }

    /**
     * The swipe gesture controller is placed before the base class controllers in the returned
     * array.
     */
    override fun createTouchControllers(): Array<TouchController> {
        val controllers = arrayOf<TouchController>(
            GestureSwipeController(this),
        )
        return controllers + super.createTouchControllers()
    }


    /**
     * The splash redirect happens on first launch, or below Android 13 when external-storage read
     * access is missing. The activity finishes its whole task but still calls super.onCreate,
     * because an Activity must always call through; onReadyState then returns at once because
     * isSkip is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this
        if (SharedValues.isAppFirstLaunch(context)
            || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && !PermissionUtils.hasPermission(
                context, permission.READ_EXTERNAL_STORAGE
            )
        ) {
            isSkip = true
            var intent = Intent(context, splashActivity)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finishAffinity()
        }
        super.onCreate(savedInstanceState)
        onReadyState(savedInstanceState)
    }

    /**
     * Setup for an activity that stays open. It asks the lock-screen service to enable itself,
     * registers the theme receiver locally and the flashlight receiver with the system, applies
     * any flashlight action in the launch intent, and builds the effect picker.
     */
    fun onReadyState(savedInstanceState: Bundle?) {
        if (isSkip) return
        var context: Context = this
        // The enable broadcast goes out only when the lock screen is on in settings and the
        // overlay check passes. setPackage keeps it inside this app.
        if (LockSetting.get().isLockScreenEnablePref() && PermissionUtils.canDrawLock(context)) {
            val screenOn = Intent("com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE")
            screenOn.setPackage(getPackageName())
            sendBroadcast(screenOn)
        }
        // These three actions are registered on the local broadcast manager, so only senders in
        // this process reach themeRestart. The flashlight action below is registered with the
        // system instead.
        val filter = IntentFilter()
        filter.addAction("com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED")
        filter.addAction("com.dy.theme.action.ACTION_RESET_LAUNCHER")
        filter.addAction(ACTION_RESET_WEBVIEW)
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(themeRestart, filter)
        val flashFilter = IntentFilter()
        flashFilter.addAction(ACTION_FLASH_LIGHT)
        // RECEIVER_NOT_EXPORTED limits flashReceiver to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, flashReceiver, flashFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        handleFlashHandle(getIntent())
        initEffectLayout()
    }

    /**
     * While a wallpaper blur is running, the change is only flagged; onResume or the
     * wallpaper-changed broadcast redraws later. Otherwise the colors go straight to the
     * background and scrim views, on API 27 and up only, where WallpaperColors is delivered.
     */
    override fun onWallpaperColorsChanged(wallpaperColors: WallpaperColors?) {
        if (ImageUtils.isWallpaperBlurInProgress) {
            wallpaperLoadingPending = true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            var background = this.background
            if (background != null) background.onWallpaperColorsChanged(wallpaperColors)
            var scrimView = this.scrimView
            if (scrimView != null) scrimView.onWallpaperColorsChanged(wallpaperColors)
        }
    }


    /**
     * Holds the activity through a WeakReference so the registered receiver does not keep a
     * destroyed activity alive. Each branch checks the reference before it touches any views.
     */
    private class ThemeRestartReceiver(var launcherRef: WeakReference<NexusLauncherActivity>):BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() != null) {
                // A webview reset only reaches the left page, and any error it throws is
                // swallowed.
                if (intent.getAction() == ACTION_RESET_WEBVIEW) {
                    try {
                        val launcher = launcherRef.get()
                        if (launcher != null) launcher.leftPage?.resetWebView()
                    } catch (_: Exception) {
                    }
                } else if (intent.getAction() == "com.dy.theme.action.ACTION_RESET_LAUNCHER") {
                    val settings = AppSettings.get(context)
                    settings.setIconPack("com.welrovan.smart.android.beta")
                    SharedValues.mShouldRestart = true
                    try {
                        val launcher = launcherRef.get()
                        if (launcher != null) {
                            AppExecutors.executeOnMainThread{
                                launcher.appsView?.pagedView?.resetAppList(true)
                                launcher.appsView?.updateHeader()
                            }
                        }
                        CustomIconUtils.applyIconPackAsync(context) {
                            SharedValues.mShouldRestart = true
                            context.sendBroadcast(
                                Intent("com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD")
                                    .setPackage("com.welrovan.smart.android.beta")
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (intent.getAction() != null && intent.getAction() == "com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED") {
                    // The pending flag is set first, so with no live activity the next onResume
                    // redraws. With a live activity the flag is cleared and both views reload
                    // their bitmaps now.
                    wallpaperLoadingPending = true
                    val launcher = launcherRef.get()
                    if (launcher != null) {
                        wallpaperLoadingPending = false
                        launcher.background?.updateBitmap()
                        launcher.scrimView?.updateBitmap()
                    }
                }
            }
        }
    }

    /**
     * Created lazily when onReadyState registers it. onDestroy must unregister this same instance.
     */
    private val themeRestart: ThemeRestartReceiver by lazy {
        ThemeRestartReceiver(WeakReference(this))
    }


    /**
     * Passes a flashlight broadcast to updateFlashLight. The state value is false when the extra
     * is missing, and exceptions are swallowed.
     */
    private class FlashLightReceiver(var launcherRef: WeakReference<NexusLauncherActivity>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == NexusLauncherActivity.ACTION_FLASH_LIGHT) {
                try {
                    val state = intent.getBooleanExtra("state", false)
                    val launcher = launcherRef.get()
                    if (launcher != null) launcher.updateFlashLight(state)
                } catch (_: Exception) {
                }
            }
        }
    }

    private val flashReceiver: FlashLightReceiver by lazy {
        FlashLightReceiver(WeakReference(this))
    }

    /**
     * Runs after the base views exist, because it looks up search_view, option_view and
     * search_theme in the inflated layout. The search controller and the option handler receive
     * their views here. option_view is made visible, and the theme button, when present, opens
     * themes with the source AppDrawer.
     */
    open override fun setupViews() {
        super.setupViews()
        mSearchTransitionController = SearchTransitionController(this)
        searchView = findViewById(R.id.search_view)
        mSearchTransitionController.setupViews(searchView)
        mOptionStateHandler = OptionStateHandler(this)
        val layout = findViewById<MenuOverviewLayout>(R.id.option_view)
        mOptionStateHandler.setupView(layout)
        layout.setVisibility(View.VISIBLE)

        val menuButton = findViewById<View>(R.id.search_theme)
        if (menuButton != null) {
            menuButton.setOnClickListener({
                startThemesActivity("AppDrawer")
            })
        }

    }

    /**
     * Refreshes the drawer suggestions now and rebuilds the search UI 800 ms later. The delayed
     * block reads searchView again, so it does nothing if the view has been cleared.
     */
    open override fun updateSearchQuery(vararg packages: String?) {
        getAppsView().updateSuggestions()
        val vs = this.searchView
        if (vs != null) {
            vs.postDelayed({
                this.searchView?.resetBuildUI()
            }, 800)
        }

    }

    /**
     * Maps each recent key from appPredictor to the matching app in the drawer's store. It keeps
     * the predictor's order and drops keys with no match and apps already added. Example: keys A,
     * B, A, X, with X not in the store, give [A, B]. The list is empty when the apps view or its
     * store is null.
     */
    val recentAppsList: List<AppInfo>
        get() {
            val apps: MutableList<AppInfo> = ArrayList()
            if (getAppsView() != null && getAppsView().getAppsStore() != null) {
                val appsStore = getAppsView().getAppsStore()
                for (key in appPredictor.getRecentApps()) {
                    val app = appsStore.getApp(key)
                    if (app != null && !apps.contains(app)) {
                        apps.add(app)
                    }
                }
            }
            return apps
        }

    /**
     * The scrim follows the drawer transition progress directly.
     */
    open override fun onAllAppsTransition(progress: Float) {
        scrimView.setProgress(progress)
    }

    /**
     * Returns the blur view from the layout, or null when the layout lacks background_blur_view.
     */
    open override fun getBackground(): BlurBackgroundView? {
        return findViewById(R.id.background_blur_view)
    }

    /**
     * Switches the shared adapter to drawer effects, scrolls the picker to the position it
     * returns, and puts the drawer into overview mode. Back in ALL_APPS, a new home intent or the
     * screen turning off leaves overview mode again.
     */
    fun openDrawerEffect() {
        logScreenView(Screens.AppDrawerEffect,"AppDrawerMenu",AppsPagedView::class.java)
        var newPosition = mEffectAdapter.setDrawerMode(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_effects)
        recyclerView.smoothScrollToPosition(newPosition)
        getAppsView().enterOverviewMode()
    }

    /**
     * Only clears the adapter's animation; the launcher state does not change.
     */
    fun exitEffect() {
        mEffectAdapter.removeAnimate()
    }

    /**
     * Ignored unless the workspace is idle in NORMAL and not on the left page. Otherwise the
     * adapter switches to desktop effects and the state moves to EDIT_MODE; back or a new home
     * intent returns to NORMAL.
     */
    private fun openDesktopEffect() {
        if (isInState(LauncherState.NORMAL) && !getWorkspace().isSwitchingState() && !getWorkspace().isOnOrMovingToCustomContent()) {
            var newPosition = mEffectAdapter.setDrawerMode(false)
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_effects)
            recyclerView.smoothScrollToPosition(newPosition)
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(LauncherState.EDIT_MODE)
            logScreenView(Screens.DesktopEffect,"MenuScreen", Workspace::class.java)
        }
    }

    /**
     * Read from settings on every access, so a changed setting applies on the next bind.
     */
    private val hasCustomContentToLeft: Boolean get() = AppSettings.get().isShowLeftPage()

    /**
     * When waitUntilScreenOnAndResume returns true, the bind is deferred and the lambda passed in
     * re-enters this method with the same ids. Only a pass that is not deferred binds the screens
     * and, with the setting on, rebuilds the left page.
     */
    override fun bindScreens(orderedScreenIds: IntArray) {
        if (waitUntilScreenOnAndResume { bindScreens(orderedScreenIds) }) return
        super.bindScreens(orderedScreenIds)
        if (hasCustomContentToLeft) populateCustomContentContainer()
    }

    /**
     * Creates the container first, then adds a page whose callbacks tie the blur background to the
     * page. Scroll progress is forwarded only in NORMAL, showing the page pins the background at
     * 1, and hiding it resets the page scroll and sets the background to 0.
     */
    private fun populateCustomContentContainer() {
        getWorkspace().createCustomContentContainer()
        addToCustomContentPage(object : CustomContentCallbacks {
            override fun onScrollProgressChanged(progress: Float) {
                if (isInState(LauncherState.NORMAL)) {
                    background?.setProgress(progress)
                }
            }

            // Scrolling is blocked only while a left page exists and reports that a game is being
            // played.
            override fun isScrollingAllowed(): Boolean {
                val page = leftPage
                return page == null || !page.isGamePlaying()
            }

            override fun onShow(fromResume: Boolean) {
                leftPage?.onShow()
                background?.setProgress(1f)
            }

            override fun onHide() {
                leftPage?.resetScroll()
                leftPage?.onHide()
                background?.setProgress(0f)
            }
        },"custom")
    }

    /**
     * Stores whatever the workspace returns, even null, which replaces any earlier page reference.
     * A non-null page gets onCreate with this activity.
     */
    private fun addToCustomContentPage(callbacks: CustomContentCallbacks, description: String) {
        val page = getWorkspace().addToCustomContentPage(callbacks, description)
        leftPage = page
        if(page != null) page.onCreate(this)
    }

    /**
     * Each logged item launch is added to the recent-apps predictor.
     */
    override fun addToLog(v: View?, info: ItemInfo) {
        appPredictor.addToRecent(info)
    }

    /**
     * The base class and PermissionUtils see every result first; search and location requests then
     * get the extra handling below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: kotlin.IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        // The location request opens weather, but only when fine location was granted, after
        // marking weather changed and asking for an update.
        if (requestCode == PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH) {
            // Search permission results go back to the search view, if there is one.
            searchView?.onRequestPermissionsResultHandle()
        } else if (requestCode == PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION) {
            if (PermissionUtils.hasPermission(getApplicationContext(), permission.ACCESS_FINE_LOCATION)) {
                WeatherActivity.isWeatherChanged = true
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(Intent("com.welrovan.smart.android.beta.action.UPDATE_WEATHER").setPackage(getPackageName()))
                startSafeActivity(Intent(this, WeatherActivity::class.java))
            }
        }
    }

    /**
     * Does nothing more when redirecting to splash or while a theme loads, and returns early once
     * a restart has started. Otherwise it applies a deferred wallpaper redraw and broadcasts
     * ON_RESUME in-process. It then refreshes notification dots for items of this app's own
     * package, closes the fake search options, and lets the wizard post its notification.
     * onResumeX runs only once the workspace has finished loading.
     */
    override fun onResume() {
        super.onResume()
        if (isSkip || isThemeLoading) return
        if (shouldRestart()) return
        if (wallpaperLoadingPending) {
            wallpaperLoadingPending = false
            background?.updateBitmap()
            scrimView?.updateBitmap()
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(Intent("com.welrovan.smart.android.beta.action.ON_RESUME"))
        getWorkspace()?.updateNotificationDots { key -> key.mPackageName == getPackageName() }
        AllAppsFakeQsbLayout.dismissOptions()
        WelcomeWizard.showNotification(this, activityClass)
        if (!isWorkspaceLoading()) onResumeX()
    }

    /**
     * Hook for subclasses; onResume calls it only when the workspace is not loading.
     */
    open fun onResumeX() {
    }

    /**
     * Home-intent steps in priority order, most of them returning early. A splash redirect goes
     * straight to super, a pending restart restarts, and a setDefault extra shows the home
     * chooser. Flashlight extras are applied next, then edit mode returns to NORMAL. An open
     * drawer overview closes without animation and the method goes on: the left page scrolls back
     * to the default screen, and anything else reaches super.
     */
    override fun onNewIntent(intent: Intent) {
        if (shouldSkip()) {
            super.onNewIntent(intent)
            return
        }
        // The flag is already set, so shouldRestart always takes its restart branch here.
        if (SharedValues.mShouldRestart) {
            shouldRestart()
            return
        }
        if (intent.hasExtra("setDefault")) {
            showHomeChooser()
            return
        }

        handleFlashHandle(intent)
        if (isInState(LauncherState.EDIT_MODE)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(LauncherState.NORMAL)
            return
        }
        val appsView = getAppsView()
        if (appsView != null && appsView.isInOverviewMode()) {
            getAppsView().exitOverviewMode(false)
        }
        if (isInState(LauncherState.NORMAL) && getWorkspace() != null && getWorkspace().isOnOrMovingToCustomContent()) {
            if (getWorkspace() != null) getWorkspace().moveToDefaultScreen()
            return
        }
        AllAppsFakeQsbLayout.dismissOptions()
        super.onNewIntent(intent)
    }

    abstract fun getNotificationClass(): Class<out NotificationListenerService>

    /**
     * Does nothing when this app is already the default home. Otherwise HomeUtils offers the
     * chooser for activityClass.
     */
    private fun showHomeChooser() {
        val context: Context = this
        if (!HomeUtils.isDefaultSet(context)) {
            HomeUtils.selectHome(
                this,
                activityClass,
                ComponentName(context, activityClass)
            )
        }
    }

    /**
     * Either a pending restart or a pending grid update leads to restart(). A caller that gets
     * true must stop its own work, because the process is about to end.
     */
    private fun shouldRestart(): Boolean {
        if (SharedValues.mShouldRestart || SharedValues.mShouldUpdateGrid) {
            println("RESTARTING ----1 " + SharedValues.mShouldRestart + " " + SharedValues.mShouldUpdateGrid)
            restart()
            return true
        }
        return false
    }

    /**
     * Clears only the restart flag; mShouldUpdateGrid keeps its value. It marks the model loaded,
     * destroys the left page and asks the screen service to reload. Then it finishes, relaunches
     * with the current intent and kills the process. Any exception along the way is only printed.
     */
    protected fun restart() {
        try {
            SharedValues.mShouldRestart = false
            getWorkspace()?.resetTouchState()
            ModelDelegate.modelLoaded = true
            if (leftPage != null) leftPage!!.destroy()
            println("RESTARTING ----2")
            getApplicationContext().sendBroadcast(
                Intent("com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD")
                    .setPackage("com.welrovan.smart.android.beta")
            )
            finish()
            startActivity(getIntent())
            println("RESTARTING ----3")
            // The relaunched activity starts in a fresh process
            Process.killProcess(Process.myPid())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun activity(): Activity {
        return this
    }

    /**
     * Opens the notification-access settings screen in a new task under the given request code. A
     * failure to start it is ignored.
     */
    override fun onNotificationAccess(requestCode: Int) {
        try {
            val intent = PermissionUtils.getIntentForNotificationAccess(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(intent, requestCode)
        } catch (ex: Exception) {
        }
    }

    /**
     * True whenever the launcher is outside NORMAL. In NORMAL it is also true while the drawer is
     * in overview mode, the workspace is on or moving to the left page, or the workspace is
     * switching state.
     */
    override fun isInOverviewMode(): Boolean =
        (!isInState(LauncherState.NORMAL) || (getAppsView() != null && getAppsView().isInOverviewMode() || getWorkspace() != null && getWorkspace().isOnOrMovingToCustomContent() || getWorkspace() != null && getWorkspace().isSwitchingState()))

    /**
     * Logs the source, or unknown when it is null, and asks BoosterView to start through a local
     * broadcast.
     */
    open override fun boost(source: String?) {
        logScreenView(Screens.Boost,source ?: "unknown", Launcher::class.java)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BoosterView.ACTION_BOOST))
    }

    /**
     * startSafeActivity swallows the error if no settings screen can be started.
     */
    open override fun startSettings() {
        logScreenView(Screens.SystemSettings,"MenuScreen",Launcher::class.java)
        startSafeActivity(Intent(Settings.ACTION_SETTINGS))
    }

    /**
     * Handled in layers, first match wins: nothing during a splash redirect or before the state
     * manager exists; in the drawer, an open overview closes with animation; edit mode returns to
     * NORMAL; the left page scrolls back to the default screen. Only when none of these applies
     * does the base class handle back.
     */
    open override fun handleBackPressed() {
        if (shouldSkip()) return
        if (getStateManager() == null) return
        if (isInState(LauncherState.ALL_APPS)) {
            if (getAppsView() != null && getAppsView().isInOverviewMode()) {
                if (getAppsView() != null) getAppsView().exitOverviewMode(true)
                return
            }
        }
        if (isInState(LauncherState.EDIT_MODE)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(LauncherState.NORMAL)
            return
        }
        if (isInState(LauncherState.NORMAL) && getWorkspace() != null && getWorkspace().isOnOrMovingToCustomContent()) {
            if (getWorkspace() != null) getWorkspace().moveToDefaultScreen()
            return
        }
        super.handleBackPressed()
    }

    /**
     * Opens the drawer only when the model is loaded and the workspace is idle in NORMAL and
     * accepts icon touches. Open floating views are closed before the state change.
     */
    open override fun onClickAllAppsButton(v: View) {
        if (isInState(LauncherState.NORMAL) && ModelDelegate.modelLoaded && !isWorkspaceLoading()) {
            val workspace = getWorkspace()
            if (workspace != null && workspace.canTouchIcons()) {
                AbstractFloatingView.closeAllOpenViews(this)
                logScreenView(Screens.AllAppsButton,"AllApps",Launcher::class.java)
                val stateManager = getStateManager()
                if (stateManager != null) stateManager.goToState(LauncherState.ALL_APPS, true)
            }
        }
    }

    /**
     * Search opens from here only while the drawer is showing.
     */
    open override fun openSearchFromDrawer(view: View?) {
        if (isInState(LauncherState.ALL_APPS)) {
            val stateManager = getStateManager()
            stateManager?.goToState(LauncherState.SEARCH)
            logScreenView(Screens.Search,"AppDrawerMenu",LauncherSearchContainerView::class.java)
        }
    }

    /**
     * From the option menu, widgets open only in the success callback of the animated return to
     * NORMAL, so a transition that does not succeed opens nothing. From other states they open at
     * once. The handlers below follow the same pattern.
     */
    open override fun onClickWidgetButton(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL, true, forSuccessCallback(
                    {
                        logScreenView(Screens.Widgets, "MenuScreen", WidgetsFullSheet::class.java)
                        OptionsPopupView.openWidgets(this)
                    })
            )
        } else {
            OptionsPopupView.openWidgets(this)
            logScreenView(Screens.Widgets,"MenuScreen",WidgetsFullSheet::class.java)
        }
    }

    /**
     * Same pattern: from the option menu the wallpaper picker waits for a successful return to
     * NORMAL.
     */
    open override fun onClickWallpaper(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            stateManager?.goToState(LauncherState.NORMAL, true, forSuccessCallback { startWallpaper("MenuScreen") })
        } else {
            startWallpaper("MenuScreen")
        }
    }



    /**
     * The hidden apps screen comes from the subclass, opened with the source MenuScreen.
     */
    override fun onClickHiddenApps(v: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { openHiddenApps("MenuScreen") })
        } else {
            openHiddenApps("MenuScreen")
        }
    }

    /**
     * Going through NORMAL first matters here, because openDesktopEffect does nothing outside an
     * idle NORMAL state.
     */
    open override fun onClickDesktopEffect(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { openDesktopEffect() })
        } else {
            openDesktopEffect()
        }
    }

    /**
     * Opens themes with the source MenuScreen, after the menu has closed when it was open.
     */
    open override fun onClickThemeButton(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { startThemesActivity("MenuScreen") })
        } else {
            startThemesActivity("MenuScreen")
        }
    }

    /**
     * Opens the launcher's own settings with the source MenuScreen.
     */
    open override fun onClickSettingButton(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { startLauncherSettings("MenuScreen") })
        } else {
            startLauncherSettings("MenuScreen")
        }
    }



    /**
     * Same pattern, ending in startSettings, which logs the visit and opens system settings.
     */
    open override fun onClickSystemSettings( v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { startSettings() })
        } else {
            startSettings()
        }
    }

    open override fun onClickManageAppsButton(v: View) {
        if (isInState(LauncherState.OPTION_MENU)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(
                LauncherState.NORMAL,
                true,
                forSuccessCallback { openManageApps() })
        } else {
            openManageApps()
        }
    }

    /**
     * Logs the visit, then opens the system app list; a failure to start is ignored.
     */
    private fun openManageApps() {
        logScreenView(Screens.ManageApps,"MenuScreen",Launcher::class.java)
        startSafeActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
    }

    abstract fun openDrawerSettings()

    /**
     * true stores the Pager drawer type and false the Drawer type. The setting is saved even when
     * the apps view does not exist yet.
     */
    fun changeDrawerStyle(style: Boolean) {
        AppSettings.get().setDrawerStyle(if (style) AppSettings.DrawerType.Pager else AppSettings.DrawerType.Drawer)
        if (getAppsView() != null) getAppsView().setDrawerMode(style)
    }

    abstract fun openHiddenApps(source: String)

    /**
     * Adds each app to the open folder by simulating a drop from the drawer onto the folder icon,
     * one app at a time in list order. Nothing happens when no folder is open or the open folder
     * has no info.
     */
    fun addItemsToFolder(hidden: List<AppInfo>) {
        val openFolder: Folder? = AbstractFloatingView.getOpenView(this, AbstractFloatingView.TYPE_FOLDER)
        if (openFolder != null && openFolder.mInfo != null) {
            val icon = openFolder.getFolderIcon()
            for (info in hidden) {
                val dragObject = DropTarget.DragObject(getApplicationContext())
                dragObject.dragInfo = info
                dragObject.dragSource = getAppsView()
                icon.onDrop(dragObject, false)
            }
        }
    }

    /**
     * Logs a gesture source and opens the drawer unless it is already showing.
     */
    open override fun showAppDrawer() {
        if (!isInState(LauncherState.ALL_APPS)) {
            logScreenView(Screens.AllApps,"Gesture",LauncherAllAppsContainerView::class.java)
            val stateManager = getStateManager()
            stateManager?.goToState(LauncherState.ALL_APPS)
        }
    }

    /**
     * Logs by source: Gesture and LeftPage have their own screens, and anything else, with null
     * logged as unknown, counts as plain search. Nothing happens while search is already open.
     */
    open override fun openSearch(source: String?) {
        if (!isInState(LauncherState.SEARCH)) {
            if (source == "Gesture") {
                logScreenView(
                    Screens.SearchByGesture, source, LauncherSearchContainerView::class.java
                )
            } else if (source == "LeftPage") {
                logScreenView(
                    Screens.SearchByLeftPage, source, LauncherSearchContainerView::class.java
                )
            } else {
                logScreenView(
                    Screens.Search, source ?: "unknown", LauncherSearchContainerView::class.java
                )
            }
            val stateManager = getStateManager()
            stateManager?.goToState(LauncherState.SEARCH)
        }
    }

    /**
     * Opens the option menu only from an idle home screen: NORMAL, icons touchable, and not on the
     * left page.
     */
    open override fun showMenu(source: String?) {
        if (isInState(LauncherState.NORMAL) && getWorkspace() != null && getWorkspace().canTouchIcons() && !getWorkspace().isOnOrMovingToCustomContent()) {
            logScreenView(Screens.MenuScreen,source ?: "unknown",MenuOverviewLayout::class.java)
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(LauncherState.OPTION_MENU)
        }
    }

    /**
     * A long press always routes to showMenu, which applies its own state checks.
     */
    open override fun showDefaultOptions(x: Float, y: Float) {
        showMenu("Long Press")
    }

    /**
     * When the screen turns off, it resets search, closes the fake search options and any drawer
     * overview without animation, then lets the subclass check for killed services.
     */
    open override fun onScreenOnChange(isOn: Boolean) {
        super.onScreenOnChange(isOn)
        if (!isOn) {
            if (searchView != null) searchView!!.reset()
            AllAppsFakeQsbLayout.dismissOptions()
            if (getAppsView() != null && getAppsView().isInOverviewMode()) {
                if (getAppsView() != null) getAppsView().exitOverviewMode(false)
            }

            checkKilledServices()
        }
    }

    abstract fun checkKilledServices()

    /**
     * Splash-redirected or theme-loading instances go straight to super and skip unregistering and
     * search cleanup. Unregister failures are ignored, and the search view is destroyed before
     * super runs.
     */
    open override fun onDestroy() {
        if(isSkip || isThemeLoading) {
            super.onDestroy()
            return
        }
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(themeRestart)
            unregisterReceiver(flashReceiver)
        } catch (_: Exception) {
        }
        val vs = this.searchView
        if (vs != null) vs.destroy()
        super.onDestroy()
    }

    /**
     * After the model loads, it jumps to the default screen, loads smart folders if they are not
     * loaded yet, refreshes the blurred wallpaper, and then runs the consent form. The consent
     * callback moves to the main thread. It stops there if the welcome wizard takes over;
     * otherwise it may show the lock-screen update dialog or the accessibility reset dialog.
     */
    open override fun onLoadCompleted() {
        moveToDefault()
        var context: Context = this
        AddFolderItemsTask.loadSmartFoldersIfNotLoaded(context, getModel())
        BlurImageTask.fetchAndUpdateWallpaper(context)
        ConsentHelper.initConsentForm(this) { goToMain: Boolean ->
            AppExecutors.executeOnMainThread {
                if (WelcomeWizard.onLoadComplete(this)) {
                    return@executeOnMainThread
                }

                // The lock dialog takes precedence. Both branches set olderVersion to 0, so the
                // range check cannot fire again. The reset dialog covers olderVersion 76 through
                // 95: 80 shows it, while 75 and 96 do not.
                if (CMMAppFilter.hasToLockScreenNewUpdate(this)) {
                    olderVersion = 0
                    DialogUtils.showLockScreenDialog(this) { openScreenLockSetting() }
                } else if (olderVersion > 75 && olderVersion <= 95) {
                    olderVersion = 0
                    PermissionUtils.showAccessibilityDialogReset(this)
                }
            }
        }
    }

    /**
     * runOnUiThread runs the move at once when already on the UI thread and posts it otherwise.
     */
    private fun moveToDefault() {
        runOnUiThread {
            getWorkspace().moveToDefaultScreenNoAmin()
        }
    }

    /**
     * Any failure to start, such as no matching activity, is ignored.
     */
    protected fun startSafeActivity(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Null intents are ignored. Results come back under request code 222, and onActivityResult
     * answers that code by returning to NORMAL without animation.
     */
    protected fun startSafeActivityForResult(intent: Intent?) {
        if (intent == null) return
        try {
            startActivityForResult(intent, 222)
        } catch (e: Exception) {
        }
    }

    /**
     * Lays the effect list out vertically on vertical-bar layouts and horizontally otherwise,
     * wires the back label to onBackPressed, and attaches the shared adapter. It then loads the
     * blur bitmaps into the scrim and background. mDeviceProfile must be non-null when this runs.
     */
    private fun initEffectLayout() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_effects)
        val orientation: Int
        orientation = if (mDeviceProfile!!.isVerticalBarLayout()) {
            RecyclerView.VERTICAL
        } else {
            RecyclerView.HORIZONTAL
        }
        var backView = findViewById<View>(R.id.tv_ef_back)
        backView.setOnClickListener{  onBackPressed() }

        val linearLayoutManager = LinearLayoutManager(this, orientation, false)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setAdapter(mEffectAdapter)
        scrimView?.updateBitmap()
        background?.updateBitmap()
    }

    /**
     * Boost completions counted since the last full result screen.
     */
    private var boostAd = 0
    private var boosterContainer: View? = null
    /**
     * Inflates the booster stub on first access and hides it; later reads return the cached view.
     * If the stub is missing the value stays null, and the stub is looked up again on the next
     * read.
     */
    private val booster: View?
        get() {
            if (boosterContainer == null) {
                val stub = findViewById<ViewStub>(R.id.booster_container)
                boosterContainer = if (stub != null) stub.inflate() else null
                if (boosterContainer != null) boosterContainer!!.setVisibility(View.GONE)
            }
            return boosterContainer
        }

    /**
     * Every call raises the counter. The full result screen shows, and the counter resets, only in
     * NORMAL with a network and a count above 2. Example: completions 1 and 2 show toasts and
     * completion 3 shows the screen. Without a network, or outside NORMAL, only the toast shows
     * while the count keeps growing, so the next completion that meets the conditions shows the
     * screen.
     */
    fun onBoostCompleted(message: String?, success: Boolean) {
        boostAd++
        if (isInState(LauncherState.NORMAL)) {
            if (Tool.isNetworkAvailable(getApplicationContext()) && boostAd > 2) {
                CleanWizard.showBoostResult(this, booster, message, success)
                boostAd = 0
            } else {
                CustomToast.Builder(this).setMessage(message).setIcon(com.welrovan.smart.android.beta.widget.R.drawable.ic_cleaner_done).setTop().show()
            }
        } else {
            CustomToast.Builder(this).setMessage(message).setIcon(com.welrovan.smart.android.beta.widget.R.drawable.ic_cleaner_done).setTop().show()
        }
    }


    /**
     * Does nothing when already in NORMAL.
     */
    fun showWorkspace(animate: Boolean) {
        if (!isInState(LauncherState.NORMAL)) {
            val stateManager = getStateManager()
            if (stateManager != null) stateManager.goToState(LauncherState.NORMAL, animate)
        }
    }

    private var mAllAppsButton: View? = null

    fun setAllAppsButton(allAppsButton: View?) {
        mAllAppsButton = allAppsButton
    }

    /**
     * With the no-all-apps-icon flag the reveal starts from the workspace page indicator;
     * otherwise it starts from the button given to setAllAppsButton. Both are forced non-null, so
     * whichever one is used must exist.
     */
    val startViewForAllAppsRevealAnimation: View
        get() = if (FeatureFlags.NO_ALL_APPS_ICON.get()) getWorkspace()?.pageIndicator!! else mAllAppsButton!!

    /**
     * Acts only when the action extra equals ACTION_FLASH_LIGHT, with the state extra false when
     * it is missing. Both the launch intent and new intents pass through here.
     */
    private fun handleFlashHandle(intent: Intent?) {
        if (intent != null && intent.hasExtra("action")) {
            val action = intent.getStringExtra("action")
            if (action != null) {
                println("")
                if (action == ACTION_FLASH_LIGHT) {
                    updateFlashLight(intent.getBooleanExtra("state", false))
                }
            }
        }
    }

    /**
     * On devices without a flashlight only a message is printed.
     */
    private fun updateFlashLight(state: Boolean) {
        if (flashlightController.isFlashlightAvailable()) {
            flashlightController.toggleFlashlight(state)
        } else {
            println("Flashlight not available")
        }
    }

    /**
     * The notification and notification-lock requests return from overlay permission screens.
     * They enable the matching setting only if drawing is now allowed, and never reach super.
     */
    open override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION) {
            if (PermissionUtils.canDrawLock(this)) LockSetting.get().setNotificationEnabled(true)
            return
        } else if (requestCode == PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION_LOCK) {
            if (PermissionUtils.canDrawLock(this)) AppSettings.get().setLockScreenEnable(true)
            return
        }
        // Results of startSafeActivityForResult return the launcher to NORMAL without animation
        // before super handles them.
        if (requestCode == 222) {
            val stateManager = getStateManager()
            stateManager?.goToState(LauncherState.NORMAL, false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Exposes the splash-redirect flag to the base class.
     */
    protected open override fun shouldSkip(): Boolean {
        return isSkip
    }

    companion object {
        /**
         * Used both as a broadcast action and as the value of the action extra checked in
         * handleFlashHandle.
         */
        const val ACTION_FLASH_LIGHT = "com.welrovan.smart.android.beta.action.FLASH_LIGHT"
        private fun logMessage(message: String, print: Boolean = false) {
            Log.e("TaskWorker", message)
        }

        const val ACTION_RESET_WEBVIEW = "com.welrovan.smart.android.ACTION_WEBVIEW_UPDATED"
        /**
         * Set while a wallpaper blur is in progress or by the wallpaper broadcast. Because it
         * lives in the companion, a new instance sees it, and its onResume clears it and redraws.
         */
        var wallpaperLoadingPending:Boolean = false

        private fun checkServiceKilled(launcher: NexusLauncherActivity) {
            var context: Context = launcher
            if (LockSetting.get().isLockScreenEnablePref() && PermissionUtils.canDrawLock(context) && SystemClock.uptimeMillis() > 1000 * 60) {
                if (AccessibilityUtils.hasProcessKilled(context) && !AccessibilityUtils.isServiceRunningBind() && CMMAppFilter.shouldShowKilledNotification(context, false)) {
                    WelcomeWizard.showKilledNotification(context, launcher.getActivityClass(), false)
                } else if (LockSetting.get().isNotificationEnabled() && !NotificationListener.sIsConnected && PermissionUtils.hasNotification(context) && AccessibilityUtils.hasNotificationProcessKilled(context) && CMMAppFilter.shouldShowKilledNotification(context, true)) {
                    WelcomeWizard.showKilledNotification(context, launcher.getActivityClass(), true)
                }
            }
        }

    }
}
