/*
 * Implements the app's accessibility service on top of CallAccessibilityService, adding screen
 * locking, a settings shortcut and theme loading. When the service connects it marks itself as
 * running, registers a non-exported receiver for the lock-screen broadcast, and asks the
 * notification controller to refresh every notification. Destroying the service reverses the
 * running flag and the receiver. The receiver passes the broadcast to lockScreen. loadLockPack
 * reads the saved icon pack on the IO thread and hands any LockInterface it builds back on the
 * main thread.
 */
package com.welrovan.smart.android.beta.applock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.welrovan.smart.android.beta.common.ContextCompat

import com.android.launcher3.Utilities
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.lock.AccessibilityUtils
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.locker.NotificationViewController
import com.welrovan.smart.android.beta.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity
import com.welrovan.smart.android.beta.theme.LockInterface
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.view.NotificationControllerCompat
import com.welrovan.smart.androidx.themepack.BaseThemeHelper
import com.welrovan.smart.androidx.themepack.LockPack

import java.util.concurrent.atomic.AtomicBoolean

class LockAccessibilityService : CallAccessibilityService() {
    /**
     * Records whether the receiver is registered, so it is registered at most once. A failed
     * registration or an unregister sets it back to false.
     */
    private val registered = AtomicBoolean(false)


    override fun onServiceConnected() {
        AccessibilityUtils.setServiceRunningBind(true)
        super.onServiceConnected()
        register()
        // This call runs after super.onServiceConnected() and register(), so the superclass setup
        // has already finished.
        notificationController.pullRefreshAllNotification()
    }

    override fun initNotificationController(): BaseNotificationController {
        // Android O and later get the compat controller and older versions get the view-based one.
        // The choice is stored in controller and then returned.
        controller = if (Utilities.ATLEAST_O) {
            NotificationControllerCompat(this)
        } else {
            NotificationViewController(this)
        }
        return controller!!
    }

    private fun register() {
        try {
            // getAndSet claims the flag before registering, so a concurrent or repeated call
            // returns here even while the first registration is still in progress.
            if (registered.getAndSet(true)) {
                return
            }
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.welrovan.smart.android.beta.lock.ACTION_LOCK_SCREEN")
            ContextCompat.registerReceiver(this, receiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            // Clears the claim so that a later onServiceConnected can try to register again.
            registered.set(false)
        }
    }

    override fun openLockSetting() {
        val intent =
            Intent(this, SettingsActivity::class.java).putExtra(
                SettingsActivity.EXTRA_ID,
                R.id.lin_locker
            )
                .putExtra("reset_auth", true)
        // NEW_TASK is needed because a service context has no activity task to join. SINGLE_TOP
        // reuses the settings screen if it is already on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onDestroy() {
        AccessibilityUtils.setServiceRunningBind(false)
        unregister()
        super.onDestroy()
    }

    private fun unregister() {
        if (this.registered.get()) {
            try {
                // The flag is cleared before unregistering, so it stays false even when
                // unregisterReceiver throws.
                this.registered.set(false)
                unregisterReceiver(this.receiver)
            } catch (_: Exception) {
            }
        }
    }

    override fun lockScreen() {
        try {
            // The global lock action exists only from API 28, so on older devices this method does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
            }
        } catch (_: Exception) {
        }
    }

    override fun loadLockPack(callback: (LockInterface) -> Unit) {
        // If no lock pack can be built, the callback is never invoked, so callers must not wait on
        // it.
        AppExecutors.executeOnIoThread {
            logMessage("Starting ...load lock Pack")
            // Settings are initialised before getLock() reads the icon pack name and type.
            LockSetting.initLock(this)
            val iconPack: String = LockSetting.getLock().getIconPack()
            val iconPackType: String = LockSetting.getLock().getIconPackType()
            logMessage("Icon pack :$iconPack type:$iconPackType")
            val themeHelper: BaseThemeHelper =
                BaseThemeHelper.getThemeHelperInstance(this, iconPack, iconPackType)
            logMessage("Parsing the lockPack")
            val lockFactory: LockInterface? = LockPack.getLockPackFactory(themeHelper)
            logMessage("LockPack Loaded: ${lockFactory != null}")
            if (lockFactory != null) {
                AppExecutors.executeOnMainThread {
                    callback.invoke(lockFactory)
                }
            }
        }
    }

    /**
     * This receiver only reacts to the action that register() filters for and ignores any other
     * intent.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.welrovan.smart.android.beta.lock.ACTION_LOCK_SCREEN") {
                lockScreen()
            }
        }
    }
}
