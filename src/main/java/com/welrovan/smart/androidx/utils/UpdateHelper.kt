/*
 * Runs Google Play in-app updates for one activity and decides whether to raise an in-app prompt,
 * a wizard notification, or nothing. onResume passes through a resume guard, a skip backoff and a
 * daily check interval, all timed from the "_changes" SharedPreferences, before asking the
 * AppUpdateManager for update info. processInfo maps that info to the callback or to
 * WelcomeWizard. Starting a flow registers a single install listener that reports the download and
 * drops itself after install. onDestroy clears the manager, listener and callback, so onResume or
 * registerCallBack must supply the callback again before results reach the UI.
 */
package com.welrovan.smart.androidx.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.welrovan.smart.android.beta.wizard.WelcomeWizard

class UpdateHelper @JvmOverloads constructor(
    private val activity: Activity,
    private val activityClass: Class<out Activity>,
    /** The manager to use instead of Play's (a test hands in FakeAppUpdateManager). */
    private val givenManager: AppUpdateManager? = null
) {

    /**
     * Opened under the same file name that isUpdateAvailable opens, so the static check reads the
     * version this instance stores.
     */
    private val prefs: SharedPreferences by lazy { activity.getSharedPreferences("_changes", Context.MODE_PRIVATE) }
    /**
     * Created on demand by mgr() and set back to null by onDestroy, so the next mgr() call builds
     * or reuses one again.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * At most one listener at a time: registerListener returns early while this is set, and it is
     * cleared once INSTALLED arrives or onDestroy runs.
     */
    private var installListener: InstallStateUpdatedListener? = null

    /**
     * When null, processInfo falls back to WelcomeWizard notifications, and download events from
     * the listener are dropped.
     */
    private var callback: OnUpdateAvailableCallback? = null

    /**
     * Held in memory only, so a fresh helper starting at 0 always passes the resume guard on its
     * first onResume.
     */
    private var lastResumeMs = 0L

    /**
     * Lets only one info request through checkPlayInfo at a time; both the success and failure
     * listeners clear it.
     */
    private var refreshInFlight = false

    /**
     * Prefers the injected manager, so after onDestroy a test still gets the same fake back.
     */
    private fun mgr(): AppUpdateManager {
        if (appUpdateManager == null) appUpdateManager = givenManager ?: AppUpdateManagerFactory.create(activity)
        return appUpdateManager!!
    }

    /**
     * isActivityVisible is asked only when a download finishes, to choose between updateDownloaded
     * and a wizard notification.
     */
    interface OnUpdateAvailableCallback {
        fun updateAvailable(immediate: Boolean, from: PromptType)
        fun noUpdateAvailable()
        fun updateDownloaded()
        fun updateStarted(immediate: Boolean)
        fun isActivityVisible():Boolean
    }

    /**
     * Backoff grows linearly with the persisted skip count: a third immediate skip waits 3 × 15
     * min = 45 min, a second flexible skip waits 2 × 24 h = 48 h, and any product above 7 days is
     * cut to 7 days. notify_shown is reset so that refreshInfo may show one notification after the
     * window ends.
     */
    fun onUserSkip(immediate: Boolean) {
        val count = prefs.getInt(KEY_SKIP_COUNT, 0) + 1
        val base = if (immediate) BASE_DELAY_IMMEDIATE else BASE_DELAY_FLEXIBLE
        val next = System.currentTimeMillis() + (base * count).coerceAtMost(7L * 24 * 60 * 60 * 1000L) // cap ~7 days

        prefs.edit {
            putInt(KEY_SKIP_COUNT, count)
                .putLong(KEY_NEXT_ELIGIBLE_MS, next)
                .putBoolean(KEY_NOTIFY_SHOWN, false)
        }
        log("Skip recorded → immediate=$immediate skip=$count next=$next")
    }

    /**
     * The callback is replaced even when the guard then returns, so a resume within 10 minutes of
     * the last refresh still rebinds the UI without a new check.
     */
    fun onResume(cb: OnUpdateAvailableCallback) {
        callback = cb
        val now = System.currentTimeMillis()
        if (now - lastResumeMs < RESUME_GUARD_MS) return
        lastResumeMs = now
        refreshInfo("onResume")
    }

    /**
     * Skips the resume guard, the backoff and the daily interval and goes straight to
     * checkPlayInfo, which can still drop the call while a request is pending.
     */
    fun registerCallBack(cb: OnUpdateAvailableCallback) {
        callback = cb
        checkPlayInfo("onResumeSetting")
    }

    /**
     * Unregisters through the current manager before nulling it; the order matters, since with the
     * manager already null the listener would stay registered.
     */
    fun onDestroy() {
        appUpdateManager?.let { mgr -> installListener?.let { mgr.unregisterListener(it) } }
        installListener = null
        callback = null
        appUpdateManager = null
        refreshInFlight = false
    }

    /**
     * The gates run in a fixed order: a pending request, then the skip backoff, then a single
     * post-backoff notification, then the 24-hour throttle.
     */
    private fun refreshInfo(reason: String) {
        log("refreshInfo → $reason , refreshInFlight:$refreshInFlight")
        if (refreshInFlight) return
        val now = System.currentTimeMillis()
        val nextEligible = prefs.getLong(KEY_NEXT_ELIGIBLE_MS, 0L)
        val notifyShown = prefs.getBoolean(KEY_NOTIFY_SHOWN, false)

        // Respect backoff window
        if (now < nextEligible) {
            log("Backoff active ${(nextEligible - now) / 1000}s ($reason)")
            return
        }

        // Backoff expired → show the notification once
        if (nextEligible != 0L && !notifyShown) {
            log("Backoff expired → showing notification")
            val lastVer = prefs.getInt(KEY_LAST_VERSION, -1)
            prefs.edit { putBoolean(KEY_NOTIFY_SHOWN, true) }
            if (lastVer > 0 && getAppVersion(activity.applicationContext) < lastVer) {
                WelcomeWizard.showUpdateNotification(activity,activityClass)
                return
            }
        }

        // Throttle network calls
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        // last_check is written before the request starts, so the 24-hour wait begins even if the
        // request then fails.
        if (now - lastCheck < CHECK_INTERVAL_MS) return
        prefs.edit { putLong(KEY_LAST_CHECK_MS, now) }

        checkPlayInfo(reason)
    }

    /**
     * Has no timing gates of its own, which is why registerCallBack can call it directly.
     */
    private fun checkPlayInfo(reason: String) {
        if (refreshInFlight) return
        refreshInFlight = true
        mgr().appUpdateInfo
            .addOnSuccessListener { info ->
                refreshInFlight = false
                processInfo(info, reason)
            }
            .addOnFailureListener {
                refreshInFlight = false
            }
    }

    /**
     * A finished download takes precedence over availability, and a developer-triggered update in
     * progress resumes the immediate flow instead of prompting.
     */
    private fun processInfo(info: AppUpdateInfo, reason: String) {
        log("processInfo $reason ")
        log("availability = ${info.updateAvailability()}")
        log("priority = ${info.updatePriority()}")
        log("immediate allowed = ${info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)}")
        log("flexible allowed = ${info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)}")

        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            callback?.updateDownloaded()
            return
        }
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            maybeResumeImmediateOnce(info)
            return
        }

        when (info.updateAvailability()) {
            // Removing the stored version makes a later isUpdateAvailable read -1 and report false
            // once the cached flag is empty again.
            UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                hasUpdateAvailable = false
                prefs.edit {
                    remove(KEY_LAST_VERSION)
                    remove(KEY_LAST_UPDATE_PRIORITY)
                    remove(KEY_LAST_UPDATE_TYPE_IMMEDIATE)
                }
                callback?.noUpdateAvailable()
            }

            UpdateAvailability.UPDATE_AVAILABLE -> {
                val availableVersion = info.availableVersionCode()
                val newVersionSeen = (availableVersion != prefs.getInt(KEY_LAST_VERSION, -1))
                val playPriority = info.updatePriority()
                // A negative Play priority disables immediate even when Play permits that type.
                val immediateAllowed = (playPriority >= 0) && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                val flexibleAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                hasUpdateAvailable = true
                prefs.edit {
                    putInt(KEY_LAST_VERSION, availableVersion)
                    .putInt(KEY_LAST_UPDATE_PRIORITY, info.updatePriority())
                    .putInt(KEY_LAST_UPDATE_TYPE_IMMEDIATE, if (immediateAllowed) 1 else 0)
                    .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
                }
                // Example: stored 41, Play now reports 42, so the skip count, backoff time and
                // notify flag all reset and a new version gets a fresh prompt.
                if (newVersionSeen) {
                    prefs.edit {
                        putInt(KEY_SKIP_COUNT, 0)
                            .putLong(KEY_NEXT_ELIGIBLE_MS, 0L)
                            .putBoolean(KEY_NOTIFY_SHOWN, false)
                    }
                }
                log("updateAvailable = ${info.availableVersionCode()} - ${info.updatePriority()}")
                // Only the case where flexible is allowed and immediate is not yields
                // NOTIFICATION; every other combination, including neither type allowed, reports
                // immediate=true with DIALOG.
                callback?.let { cb ->
                    if (flexibleAllowed && !immediateAllowed) {
                        cb.updateAvailable(false, PromptType.NOTIFICATION)
                    } else {
                        cb.updateAvailable(true, PromptType.DIALOG)
                    }
                } ?: run {
                    // With no callback bound, only a flexible-capable update raises the wizard
                    // notification.
                    if (flexibleAllowed) {
                        WelcomeWizard.showUpdateNotification(activity,activityClass)
                    } else {
                        log("")
                    }
                }
            }

            else -> { /* no-op */
            }
        }
    }

    /**
     * Calls the manager directly, bypassing refreshInFlight and every timing gate, and attaches no
     * failure listener.
     */
    fun checkUpdateFromNotification() {
        log("check Update From Notification")
        val appUpdateInfoTask: Task<AppUpdateInfo> = this.mgr().appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            processInfoFromNotification(appUpdateInfo)
        }
    }

    /**
     * Unlike processInfo, does not check for a finished download, leaves the skip and backoff keys
     * and last_check alone, and ignores every availability value other than the two handled here.
     */
    private fun processInfoFromNotification(info: AppUpdateInfo) {
        log("process Info From Notification ")
        log("availability = ${info.updateAvailability()}")
        log("priority = ${info.updatePriority()}")
        log("immediate allowed = ${info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)}")
        log("flexible allowed = ${info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)}")
        when (info.updateAvailability()) {
            UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                hasUpdateAvailable = false
                prefs.edit {
                    remove(KEY_LAST_VERSION)
                    remove(KEY_LAST_UPDATE_PRIORITY)
                    remove(KEY_LAST_UPDATE_TYPE_IMMEDIATE)
                }
                callback?.noUpdateAvailable()
            }

            UpdateAvailability.UPDATE_AVAILABLE -> {
                hasUpdateAvailable = true
                var showDialog = false
                val playPriority = info.updatePriority()
                val immediateAllowed = (playPriority >= 0) && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                if (immediateAllowed) {
                    showDialog = true
                }
                // Reached when the user taps the update notification
                prefs.edit {
                    putInt(KEY_LAST_VERSION, info.availableVersionCode())
                        .putInt(KEY_LAST_UPDATE_PRIORITY, info.updatePriority())
                        .putInt(
                            KEY_LAST_UPDATE_TYPE_IMMEDIATE,
                            if (showDialog) 1 else 0
                        )
                }
                // The flag is true only when the update is both allowed as immediate and has a
                // non-negative priority.
                callback?.updateAvailable(showDialog, PromptType.NOTIFICATION_TAP)
            }
        }
    }

    /** Starts a flexible update (returns control to your app via callbacks) */
    fun startFlexibleUpdate() {
        // Fetches info again because the state may have changed since the prompt, and starts the
        // flow only if a flexible update is still available. The listener is registered first so
        // the download is reported, and notification 235 is cancelled before the flow.
        val appUpdateManager = mgr()
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                registerListener(appUpdateManager) // local registration (will also self-unregister)
                callback?.updateStarted(false)
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.cancel(235)
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    activity,
                    REQ_CODE_UPDATE
                )
            }
        }
    }

    /**
     * Same order as the flexible path: fresh info, listener registration, updateStarted, then the
     * flow. No notification is cancelled here.
     */
    fun startImmediateUpdate() {
        val appUpdateManager = mgr()
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                registerListener(appUpdateManager)
                callback?.updateStarted(true)
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    REQ_CODE_UPDATE
                )
            }
        }
    }

    /**
     * Persisted, so the once-only limit on resuming an immediate flow holds across launches until
     * onActivityResult clears it.
     */
    private fun setResumedImmediateOnce(value: Boolean) {
        prefs.edit { putBoolean("resumed_immediate_once", value) }
    }

    /**
     * Two guards are checked: the persisted once flag and a 10-minute cooldown since the last
     * attempt. Both are written before the flow starts, so a repeat processInfo during the flow
     * does not launch it again.
     */
    private fun maybeResumeImmediateOnce(info: AppUpdateInfo) {
        if (hasResumedImmediateOnce) return
        val now = System.currentTimeMillis()
        val lastAttempt = prefs.getLong(KEY_LAST_RESUME_ATTEMPT_MS, 0L)
        if (now - lastAttempt < RESUME_COOLDOWN_MS) return

        prefs.edit { putLong(KEY_LAST_RESUME_ATTEMPT_MS, now) }
        setResumedImmediateOnce(true)

        val appMgr = mgr()
        registerListener(appMgr)
        appMgr.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQ_CODE_UPDATE)
    }

    /**
     * The listener uses the appUpdateManager field to unregister itself on INSTALLED; statuses
     * other than DOWNLOADED and INSTALLED are ignored.
     */
    private fun registerListener(appMgr: AppUpdateManager) {
        if (installListener != null) return
        val listener = InstallStateUpdatedListener { state: InstallState ->
            when (state.installStatus()) {
                InstallStatus.DOWNLOADED -> {
                    // With no callback bound, the DOWNLOADED event is dropped; no notification is
                    // shown either.
                    callback?.let { cb ->
                        if (cb.isActivityVisible())cb.updateDownloaded()
                        else{
                            WelcomeWizard.showUpdateNotification(activity,activityClass)
                        }
                    }
                }

                InstallStatus.INSTALLED -> {
                    installListener?.let { listener ->
                        appUpdateManager?.unregisterListener(listener)
                    }
                    installListener = null
                }
            }
        }
        installListener = listener
        appMgr.registerListener(listener)
    }

    /**
     * addOnCompleteListener fires on success and on failure alike, so onComplete always runs.
     * Resetting the flag to null makes isUpdateAvailable read the preferences again.
     */
    fun completeUpdate(onComplete: Runnable) {
        mgr().completeUpdate().addOnCompleteListener {
            hasUpdateAvailable = null
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.cancel(236)
            onComplete.run()
        }
    }

    /**
     * Only a cancel or a failed update clears the once flag, allowing maybeResumeImmediateOnce to
     * try again; RESULT_OK leaves it set.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == REQ_CODE_UPDATE) {
            if (resultCode == Activity.RESULT_CANCELED || resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                setResumedImmediateOnce(false)
            }
        }
    }

    private fun log(msg: String) {
    }

    /**
     * processInfo sends DIALOG or NOTIFICATION, while processInfoFromNotification always sends
     * NOTIFICATION_TAP.
     */
    enum class PromptType { DIALOG, NOTIFICATION, NOTIFICATION_TAP }

    companion object {
        private const val REQ_CODE_UPDATE = 9001
        /**
         * The daily throttle on network checks; processInfo also resets its start time when an
         * update is found.
         */
        private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000L
        /**
         * Base delays that onUserSkip multiplies by the skip count.
         */
        private const val BASE_DELAY_IMMEDIATE = 15L * 60 * 1000L
        private const val BASE_DELAY_FLEXIBLE = 24L * 60 * 60 * 1000L
        private const val KEY_SKIP_COUNT = "skip_count"
        private const val KEY_NEXT_ELIGIBLE_MS = "next_eligible"
        private const val KEY_LAST_CHECK_MS = "last_check"
        private const val KEY_LAST_VERSION = "last_available_version"
        private const val KEY_LAST_UPDATE_PRIORITY = "last_update_priority"
        private const val KEY_LAST_UPDATE_TYPE_IMMEDIATE = "last_update_type"
        private const val KEY_NOTIFY_SHOWN = "notify_shown"
        private const val KEY_LAST_RESUME_ATTEMPT_MS = "last_resume_attempt"
        private const val RESUME_GUARD_MS = 10L * 60 * 1000L // 10m
        private const val RESUME_COOLDOWN_MS = 10L * 60 * 1000L // 10m

        /**
         * Installed version code cached for the process; it stays -1 until a package lookup
         * succeeds.
         */
        @JvmStatic
        var currentVersion = -1

        /**
         * Three states: null means unknown and makes isUpdateAvailable read the preferences; true
         * or false is returned directly. processInfo sets it, and completeUpdate sets it back to
         * null.
         */
        @JvmStatic
        var hasUpdateAvailable: Boolean? = null

        /**
         * If the lookup throws, the previous cached value is returned, which is -1 when no lookup
         * has ever succeeded.
         */
        private fun getAppVersion(ctx: Context): Int {
            try {
                val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                currentVersion =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
                    else pInfo.versionCode
            } catch (e: Exception) {
            }
            return currentVersion
        }

        @JvmStatic
        fun isUpdateAvailable(context: Context): Boolean {
            // Example: the flag is null, 42 is stored and 40 is installed, so it caches and
            // returns true. Any exception caches false.
            if (hasUpdateAvailable != null) return hasUpdateAvailable == true
            try {
                if (currentVersion == -1) {
                    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    currentVersion =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
                        else pInfo.versionCode
                }
                val prefs = context.getSharedPreferences("_changes", Context.MODE_PRIVATE)
                hasUpdateAvailable =
                    (prefs.getInt(KEY_LAST_VERSION, -1) > currentVersion)
                return hasUpdateAvailable ?: false
            } catch (e: Exception) {
                hasUpdateAvailable = false
                return false
            }
        }
    }

    /**
     * Reads the key that setResumedImmediateOnce writes, on every access.
     */
    private val hasResumedImmediateOnce: Boolean get() = prefs.getBoolean("resumed_immediate_once", false)
}
