/*
 * Serves as the home-screen activity that opens the theme, wallpaper and settings screens, puts
 * launches of locked apps behind a lock screen, and drives in-app update prompts. When a locked
 * app is launched, the launch is held in appLockRunnable while AppLockActivity runs for a result.
 * onActivityResult then runs or drops the held launch. The static tempKey lets the next lock check
 * for the same component pass once. For updates, setupViews creates the UpdateHelper, which
 * reports back through updateAvailable, updateStarted and updateDownloaded. The companion holds
 * the lock check, the service revival and the two-button dialog builder that the update prompts
 * use.
 */
package com.welrovan.smart.android.beta

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.android.launcher3.LauncherState
import com.android.launcher3.model.data.ItemInfo
import com.android.launcher3.util.ComponentKey
import com.android.launcher3.util.RunnableList
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.beta.applock.AppLockActivity
import com.welrovan.smart.android.beta.applock.LockAccessibilityService
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.Crash.Screens
import com.welrovan.smart.android.beta.lock.AccessibilityUtils
import com.welrovan.smart.android.beta.screenlock.NLService
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.settings.ui.AppDrawerFragment
import com.welrovan.smart.android.beta.settings.ui.AppLockSettingFragment
import com.welrovan.smart.android.beta.settings.ui.LockSettingFragment
import com.welrovan.smart.android.beta.settings.ui.LockedAppsFragment
import com.welrovan.smart.android.beta.settings.ui.SearchFragment
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.wizard.WelcomeWizard
import com.welrovan.smart.android.news.BaseWebLauncher
import com.welrovan.smart.androidx.CMMAppFilter
import com.welrovan.smart.androidx.NexusLauncherActivity
import com.welrovan.smart.androidx.utils.UpdateHelper
import com.welrovan.smart.androidx.view.MenuOverviewLayout
import com.android.launcher3.R as LauncherR
import com.welrovan.smart.android.beta.snakegame.R as SnakeR
import com.welrovan.smart.android.beta.widget.R as WidgetR

class Launcher : NexusLauncherActivity(), BaseWebLauncher, UpdateHelper.OnUpdateAvailableCallback {

    /**
     * Holds the deferred launch of a locked app. startActivitySafely clears it before adding the
     * launch, and onActivityResult for request 22211 either runs it or clears it.
     */
    private val appLockRunnable = RunnableList()
    /**
     * Null until setupViews runs, so each use goes through a null-safe call and does nothing
     * before then.
     */
    private var updateHelper: UpdateHelper? = null
    /**
     * Set when an update notification intent arrives, so that the next non-immediate DIALOG prompt
     * is swallowed once. It is reset when that prompt is consumed or after a NOTIFICATION_TAP
     * dialog.
     */
    private var suppressNextPrompt = false

    override fun setupViews() {
        super.setupViews()
        updateHelper = UpdateHelper(this, activityClass)
    }

    override fun startThemesActivity(source: String?) {
        // Maps the caller's source tag to an analytics screen. Any unmatched tag, including null,
        // is logged as a search entry, with "unknown" in place of null.
        when (source) {
            "Gesture" -> Crash.logScreenView(Screens.ThemesByGesture, source, ThemesActivity::class.java)
            "MenuScreen" -> Crash.logScreenView(Screens.ThemesByMenu, source, ThemesActivity::class.java)
            "LeftPage_More" -> Crash.logScreenView(Screens.ThemesByLeft, source, ThemesActivity::class.java)
            else -> Crash.logScreenView(Screens.ThemesBySearch, source ?: "unknown", ThemesActivity::class.java)
        }
        startSafeActivity(Intent(this, ThemesActivity::class.java))
    }

    override fun startWallpaper(source: String?) {
        // Only "Gesture" gets its own screen; every other source, null included, counts as the
        // menu entry.
        if (source == "Gesture") {
            Crash.logScreenView(Screens.WallpapersByGesture, source, WallpaperActivity::class.java)
        } else {
            Crash.logScreenView(Screens.WallpapersByMenu, source ?: "unknown", WallpaperActivity::class.java)
        }
        // The intent carries the system set-wallpaper action but names an explicit component, so
        // it resolves to this app's WallpaperActivity rather than to other wallpaper apps.
        val wallpaperIntent = Intent(Intent.ACTION_SET_WALLPAPER).setComponent(ComponentName(this, WallpaperActivity::class.java))
        startSafeActivity(wallpaperIntent)
    }

    override fun startLauncherSettings(source: String?) {
        Crash.logScreenView(Screens.LauncherSettingMenu, source ?: "unknown", SettingsActivity::class.java)
        startSafeActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * When a theme is loading or shouldSkip is true, the state-specific cleanup is bypassed and
     * only the base onStop runs. Otherwise the search or option-menu view is told it is hidden. In
     * the normal state the workspace returns to its default home page, so the next visit starts
     * there.
     */
    override fun onStop() {
        if (isThemeLoading || shouldSkip()) {
            super.onStop()
            return
        }
        val state = stateManager.state
        if (state == LauncherState.SEARCH) {
            searchView?.onHidden()
        } else if (state == LauncherState.OPTION_MENU) {
            val menuView = findViewById<MenuOverviewLayout>(LauncherR.id.option_view)
            menuView?.onHidden()
        } else if (state == LauncherState.NORMAL) {
            workspace?.moveToDefaultHome()
        }
        super.onStop()
    }

    override fun onResumeX() {
        // The update helper sees the resume before the base resume logic runs.
        updateHelper?.onResume(this)
        super.onResumeX()
    }

    override fun onDestroy() {
        // Same skip conditions as onStop; in that case updateHelper.onDestroy is never called.
        if (shouldSkip() || isThemeLoading) {
            super.onDestroy()
            return
        }
        updateHelper?.onDestroy()
        super.onDestroy()
    }

    override fun openSearchSettings(source: String?) {
        Crash.logScreenView(Screens.SearchSettingsBySearch, source ?: "unknown", SearchFragment::class.java)
        // Each settings entry point opens SettingsActivity and passes EXTRA_ID, which names the
        // section row to open. Only the id and the logged screen differ between these methods.
        startSafeActivityForResult(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search))
    }

    override fun openScreenLockSetting() {
        Crash.logScreenView(Screens.LockScreenSetting, "Dialog", LockSettingFragment::class.java)
        startSafeActivityForResult(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_locker))
    }

    override fun openAppLockSetting() {
        Crash.logScreenView(Screens.AppLockSetting, "Dialog", AppLockSettingFragment::class.java)
        startSafeActivityForResult(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_applock))
    }

    override fun openHiddenApps(source: String) {
        Crash.logScreenView(Screens.HiddenAppsByPop, source, LockedAppsFragment::class.java)
        startSafeActivityForResult(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps))
    }

    override fun openDrawerSettings() {
        Crash.logScreenView(Screens.AppDrawerSettingByPop, "AppDrawerMenu", AppDrawerFragment::class.java)
        startSafeActivityForResult(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_app_drawer))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 22211 is the request code startActivitySafely uses for AppLockActivity. That result is
        // consumed here and never reaches updateHelper or the base class. RESULT_OK runs the held
        // launch, and any other result, such as backing out, discards it. Both paths clear
        // tempKey, so the next launch of that app is checked again.
        if (requestCode == 22211) {
            if (resultCode == RESULT_OK) {
                appLockRunnable.executeAllAndClear()
                tempKey = null
            } else {
                appLockRunnable.clear()
                tempKey = null
            }
            return
        }
        updateHelper?.onActivityResult(requestCode, resultCode)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun subscribeToPushService() {
        // Any exception from Firebase is swallowed, so push setup cannot break the launcher.
        // Nothing is subscribed when SharedValues.ENABLE_GOOGLE is false.
        try {
            if (SharedValues.ENABLE_GOOGLE) {
                FirebaseMessaging.getInstance().subscribeToTopic("news").addOnCompleteListener { Log.d("TAG", "Subscribed for news") }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun getSplashActivity(): Class<out Activity> = OnBoardingActivity::class.java
    override fun getThemesActivity(): Class<out Activity?> = ThemesActivity::class.java
    override fun getSettingsClass(): Class<out Activity?> = SettingsActivity::class.java
    /**
     * Returns the runtime class, so a subclass reports itself. UpdateHelper and the update
     * notifications receive this value.
     */
    override fun getActivityClass(): Class<out Activity> = javaClass

    override fun onScreenOnChange(isOn: Boolean) {
        super.onScreenOnChange(isOn)
        // Turning the screen on forgets the component that was sent to the lock screen, so a
        // pending one-time pass no longer applies.
        if (isOn) tempKey = null
    }

    override fun getNotificationClass(): Class<out NotificationListenerService> = NLService::class.java

    override fun startActivitySafely(v: View?, intent: Intent, item: ItemInfo?): RunnableList? {
        // Before the activity has been resumed, launches skip the lock check entirely.
        if (!hasBeenResumed()) return super.startActivitySafely(v, intent, item)

        val key = item?.componentKey
        // Items without a component key, and keys that shouldOpenAppLock rejects, take the normal
        // launch path.
        if (key != null && shouldOpenAppLock(applicationContext, key)) {
            // Recording the key makes a second lock check for the same component pass without
            // prompting.
            tempKey = key
            appLockRunnable.clear()
            // The held runnable launches the app through startActivitySafelyOnly. If that returns
            // its own RunnableList, the list is run and destroyed. Otherwise appLockRunnable is
            // executed and cleared again, so callbacks that callers added to the returned list
            // still run.
            appLockRunnable.add(Runnable {
                val runnable = startActivitySafelyOnly(v, intent, item)
                if (runnable != null) {
                    runnable.executeAllAndDestroy()
                } else {
                    appLockRunnable.executeAllAndClear()
                }
            })
            // The lock screen receives the component key as its string form in the "cmp" extra.
            val lockIntent = Intent(this, AppLockActivity::class.java).putExtra("cmp", key.toString())
            super.startActivityForResult(lockIntent, 22211)
            // The caller gets appLockRunnable back, so anything it adds runs only after a
            // successful unlock.
            return appLockRunnable
        }
        return super.startActivitySafely(v, intent, item)
    }

    override fun checkKilledServices() {
        checkServiceKilled(this)
    }

    override fun shouldRestartUpdated() {
        // Records in SharedValues that a restart is due after an update.
        SharedValues.mShouldRestart = true
        println("shouldRestartUpdated ----2")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Each extra is removed once it is handled, so the same intent delivered again does not start
     * a second update check or install. Both extras may be present, in which case the check runs
     * first and then the completion.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra("EXTRA_INSTALL_UPDATE", false)) {
            suppressNextPrompt = true
            intent.removeExtra("EXTRA_INSTALL_UPDATE")
            updateHelper?.checkUpdateFromNotification()
        }
        if (intent.getBooleanExtra("EXTRA_INSTALL_COMPLETE", false)) {
            suppressNextPrompt = true
            intent.removeExtra("EXTRA_INSTALL_COMPLETE")
            // Completing the install restarts this activity through the callback.
            updateHelper?.completeUpdate { this.restart() }
        }
    }

    override fun updateAvailable(immediate: Boolean, from: UpdateHelper.PromptType) {
        // Does nothing when updateHelper is null. NOTIFICATION posts a system notification instead
        // of a dialog. NOTIFICATION_TAP always shows the dialog and clears the flag. DIALOG shows
        // the dialog unless a notification led here, and immediate updates are never suppressed.
        // Example: with the flag true, a non-immediate DIALOG shows nothing and resets the flag,
        // so the next DIALOG prompt shows.
        val helper = updateHelper ?: return
        when (from) {
            UpdateHelper.PromptType.NOTIFICATION -> WelcomeWizard.showUpdateNotification(this, activityClass)
            UpdateHelper.PromptType.NOTIFICATION_TAP -> {
                showUpdateDialog(helper, immediate)
                suppressNextPrompt = false
            }
            UpdateHelper.PromptType.DIALOG -> {
                if (immediate || !suppressNextPrompt) {
                    showUpdateDialog(helper, immediate)
                } else {
                    suppressNextPrompt = false
                }
            }
        }
    }

    /**
     * Visibility as UpdateHelper sees it is the inherited isUserActive flag.
     */
    override fun isActivityVisible(): Boolean = isUserActive

    private fun showUpdateDialog(updater: UpdateHelper, immediate: Boolean) {
        // Both variants share the title and message; only the positive label and action differ.
        // "Later" passes the immediate flag to onUserSkip, so the helper knows which kind of
        // update was declined.
        if (immediate) {
            showAlert(this,
                SnakeR.string.upd_title_available, SnakeR.string.upd_msg_flexible,
                SnakeR.string.upd_btn_update_now, SnakeR.string.btn_later,
                { updater.startImmediateUpdate() },
                { updater.onUserSkip(true) })
        } else {
            showAlert(this,
                SnakeR.string.upd_title_available, SnakeR.string.upd_msg_flexible,
                SnakeR.string.upd_btn_download_bg, SnakeR.string.btn_later,
                { updater.startFlexibleUpdate() },
                { updater.onUserSkip(false) })
        }
    }

    override fun noUpdateAvailable() {
        println("No Update Available")
    }

    override fun updateStarted(immediate: Boolean) {
        println("updateStarted")
        // Only immediate updates show the loader overlay with the updating text. runOnUiThread
        // keeps the view changes on the UI thread whichever thread the callback arrives on.
        if (immediate) {
            runOnUiThread {
                val loader = findViewById<View>(LauncherR.id.launcher_loader)
                if (loader != null) {
                    val text = loader.findViewById<TextView>(LauncherR.id.tv_loader_text)
                    if (text != null) text.setText(SnakeR.string.msg_updating)
                    loader.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun updateDownloaded() {
        println("Downloaded")
        // Does nothing when updateHelper is null.
        val helper = updateHelper ?: return

        runOnUiThread {
            val loader = findViewById<View>(LauncherR.id.launcher_loader)
            if (loader != null) {
                val text = loader.findViewById<TextView>(LauncherR.id.tv_loader_text)
                // The loader text is reset to the loading message before the loader is hidden, so
                // later uses of the overlay show the normal text.
                if (text != null) text.setText(SnakeR.string.msg_loading_launcher)
                loader.visibility = View.GONE
            }
            // Restart completes the install and restarts. Later posts a notification, so the user
            // can install from there afterwards.
            showAlert(this,
                SnakeR.string.upd_title_ready_install, SnakeR.string.upd_msg_ready_install,
                SnakeR.string.btn_restart, SnakeR.string.btn_later,
                { helper.completeUpdate { restart() } },
                { WelcomeWizard.showUpdateDownloadedNotification(this, activityClass) })
        }
    }

    private fun logState(state: String) {
    }

    companion object {
        /**
         * Static, so it is shared by every Launcher instance and by every caller of
         * shouldOpenAppLock. It holds the component that was last sent to the lock screen.
         */
        private var tempKey: ComponentKey? = null

        @JvmStatic
        fun showUpdated(activity: Activity, restart: Runnable) {
            showAlert(activity, SnakeR.string.upd_title_ready_install, SnakeR.string.upd_msg_ready_install, SnakeR.string.btn_restart, SnakeR.string.btn_later, { restart.run() }, { WelcomeWizard.showUpdateDownloadedNotification(activity, Launcher::class.java) })
        }

        /**
         * Returns true only when app lock is enabled, the component is locked, and the lock mode
         * has a stored recovery credential. Mode 1 needs a non-empty recovery passcode, mode 2 a
         * non-empty recovery pattern, and any other mode returns false. Components of this app
         * pass, and so does a component equal to tempKey, and a match clears tempKey. Example:
         * with tempKey = X, launching X returns false and nulls tempKey, so launching X again goes
         * through the full check.
         */
        fun shouldOpenAppLock(context: Context, key: ComponentKey): Boolean {
            if (tempKey == key || key.componentName.packageName == context.packageName) {
                tempKey = null
                return false
            }
            if (LockSetting.get().isAppLockEnabled) {
                if (CMMAppFilter.isLockedApp(context, key)) {
                    val lockEnabledType = LockSetting.get().getLockMode(true)
                    if (lockEnabledType == 1) {
                        val recoveryPasscode = AppSettings.get().recoveryPasscode
                        if (recoveryPasscode.isNotEmpty()) {
                            // tempKey is set here on a true result, and startActivitySafely also
                            // sets it.
                            tempKey = key
                            return true
                        }
                    }
                    if (lockEnabledType == 2) {
                        val recoveryPattern = AppSettings.get().recoveryPattern
                        if (recoveryPattern.isNotEmpty()) {
                            tempKey = key
                            return true
                        }
                    }
                    return false
                }
                return false
            } else {
                return false
            }
        }

        /**
         * Turns the service component off and then on again without killing the app process. Any
         * failure is printed and ignored.
         */
        fun reviveKilledService(context: Context, clazz: Class<out Service>) {
            try {
                val pm = context.packageManager
                val componentName = ComponentName(context, clazz)
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun checkServiceKilled(context: NexusLauncherActivity) {
            // Does nothing unless the lock screen is enabled and the lock can be drawn.
            if (!LockSetting.get().isLockScreenEnablePref) return
            if (!PermissionUtils.canDrawLock(context)) return
            val timeMillis = SystemClock.uptimeMillis()
            // Skips the first 60 000 ms of SystemClock.uptimeMillis, which counts from boot and
            // excludes deep sleep.
            if (timeMillis > 1000 * 60) {
                // The accessibility service is checked first; if it was killed, the notification
                // service is not examined in this call.
                if (AccessibilityUtils.hasProcessKilled(context)) {
                    logMessage("Oops!! Accessibility service Killed")
                    reviveKilledService(context, LockAccessibilityService::class.java)
                    logMessage("Trying to revive Killed Accessibility service")
                    // Re-checks after the revival attempt. The killed notification is posted only
                    // if the service still looks killed and the filter allows it; false marks the
                    // accessibility case.
                    if (AccessibilityUtils.hasProcessKilled(context) &&
                        CMMAppFilter.shouldShowKilledNotification(context, false)) {
                        WelcomeWizard.showKilledNotification(context, context.activityClass, false)
                    } else {
                        logMessage("Yo!!! Accessibility service Revived ")
                    }
                    return
                }

                if (LockSetting.get().isNotificationEnabled &&
                    PermissionUtils.hasNotification(context) &&
                    AccessibilityUtils.hasNotificationProcessKilled(context)) {
                    logMessage("Oops!! Notification service Killed")
                    reviveKilledService(context, NLService::class.java)
                    logMessage("Trying to revive Killed Notification service")
                    // Same re-check pattern for the notification listener; true marks the
                    // notification case.
                    if (LockSetting.get().isNotificationEnabled &&
                        PermissionUtils.hasNotification(context) &&
                        AccessibilityUtils.hasNotificationProcessKilled(context) &&
                        CMMAppFilter.shouldShowKilledNotification(context, true)) {
                        WelcomeWizard.showKilledNotification(context, context.activityClass, true)
                    } else {
                        logMessage("Yo!!! Notification service Revived ")
                    }
                }
            }
        }

        fun showAlert(activity: Activity, titleId: Int?, messageId: Int?, okId: Int?, cancelId: Int?, okAction: Runnable?, cancelAction: Runnable? = null) {
            // Returns without showing anything when the activity is finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) return

            val dialog = Dialog(activity)
            // With no title bar and a transparent window background, the dialog_two_button layout
            // supplies all the visible framing.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(WidgetR.layout.dialog_two_button)

            // Handle Title
            dialog.findViewById<TextView>(WidgetR.id.dialog_title)?.apply {
                // A null title or message hides that view. A null button label keeps whatever text
                // the layout defines.
                if (titleId != null) setText(titleId) else visibility = View.GONE
            }

            // Handle Message
            dialog.findViewById<TextView>(WidgetR.id.dialog_subtitle)?.apply {
                if (messageId != null) setText(messageId) else visibility = View.GONE
            }

            // Handle Negative Button
            dialog.findViewById<Button>(WidgetR.id.dialog_negative)?.apply {
                if (cancelId != null) setText(cancelId)
                setOnClickListener {
                    // Each button dismisses the dialog before running its action, so an action may
                    // open another dialog.
                    dialog.dismiss()
                    cancelAction?.run()
                }
            }

            // Handle Positive Button
            dialog.findViewById<Button>(WidgetR.id.dialog_positive)?.apply {
                if (okId != null) setText(okId)
                setOnClickListener {
                    dialog.dismiss()
                    okAction?.run()
                }
            }

            // show is posted through runOnUiThread, so the dialog appears on the UI thread.
            activity.runOnUiThread { dialog.show() }
        }

        private fun logMessage(message: String, print: Boolean = false) {
        }
    }
}
