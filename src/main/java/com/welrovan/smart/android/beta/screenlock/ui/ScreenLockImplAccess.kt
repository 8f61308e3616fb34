/*
 * Manages the lock-screen overlay for a locker service. onStart builds a ServiceLayout through
 * LockScreenViewController, binds the notification controller to it, and attaches it with
 * LockOverlay, which returns the BaseLockUi kept in lockView. Whether the overlay counts as shown
 * depends on whether that view has a parent. onStop and hide detach the overlay but keep
 * serviceLayout, so a later show reuses it. reset, or onStop(true), drops the layout, and
 * onStop(true) also tears down listeners. Notification clicks and brightness changes are routed to
 * the attached view.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.app.PendingIntent
import android.content.Context
import android.util.Log
import android.view.WindowManager
import com.welrovan.smart.android.beta.screenlock.BaseNotificationListener
import com.welrovan.smart.android.beta.screenlock.ILockerService
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.locker.LockScreenViewController
import com.welrovan.smart.android.beta.screenlock.locker.ScreenLock
import com.welrovan.smart.android.beta.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.beta.search.utils.FlashlightController
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.LockInterface

class ScreenLockImplAccess(private val lockService: ILockerService) : ScreenLock {

    /**
     * Built once in onStart and reused on later starts; only reset and onStop(true) clear it,
     * which forces a fresh initView.
     */
    private var serviceLayout: ServiceLayout? = null
    private var lockView: BaseLockUi? = null
    /**
     * as? yields null when no WindowManager is returned; isNull then reports true.
     */
    private val windowManager = lockService.containerService.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    private val lockUIController = LockScreenViewController()
    /**
     * Lazy, so the controller is first created when something uses it; every onStop call uses it.
     */
    private val flashCntrl: FlashlightController by lazy {
        FlashlightController(lockService.localizedContext)
    }
    override val flashLightController: FlashlightController get() = flashCntrl
    private var clickKey: String? = null

    /**
     * Removes the overlay and drops both references, so the next onStart rebuilds the layout.
     */
    override fun reset(lp: LockInterface) {
        lockView?.let {
            LockOverlay.removeViewFromScreen(windowManager, it)
        }
        lockView = null
        serviceLayout = null
    }
    

    /**
     * A lockView whose view was detached elsewhere, as in the else branch of updateMode, reads as
     * not added.
     */
    override fun isAdded(): Boolean {
        return lockView?.getView()?.parent != null
    }

    override fun onStart(lockInterface: LockInterface) {
        // Already on screen, so only notification listening is restarted and nothing is rebuilt.
        if (isAdded()) {
            logMessage("onnStart LockView is Not Null")
            BaseNotificationListener.startListeningLockUI(lockService.containerService, lockService.notificationController!!)
            return
        }
        BaseNotificationController.backgroundColor = LockSetting.getLock().getNotificationBackgroundColor(BaseNotificationController.backgroundColor)
        if (serviceLayout == null) {
            // A null result falls through to the "Error adding layer" log; a non-null result of
            // another type makes the cast throw.
            serviceLayout = lockUIController.initView(
                lockService.containerService,
                lockService.localizedContext,
                this,
                 lockInterface,
                lockService.notificationController!!
            ) as ServiceLayout?
        }
        serviceLayout?.let {
            // The controller is bound to the layout before the overlay is added and before
            // notification listening starts.
            lockService.notificationController!!.init(it, this, lockUIController)
            lockView = LockOverlay.addViewToScreen(lockService.containerService, it, windowManager)
            BaseNotificationListener.startListeningLockUI(lockService.containerService, lockService.notificationController!!)
            logMessage("onStart")
            return
        }
        logMessage("Error adding layer")
    }

    override fun onStop(destroy: Boolean) {
        logMessage("onStop Called $destroy lockView=${lockView != null}")

        // The flashlight is switched off on every stop, with or without destroy.
        flashCntrl.toggleFlashlight(false)
        lockView?.let {
            LockOverlay.removeViewFromScreen(windowManager, it)
        }
        lockView = null
        // With destroy false, only the overlay is detached and serviceLayout survives for a quick
        // re-show.
        if (destroy) {
            lockService.notificationController!!.unregister()
            BaseNotificationListener.stopListeningLockUI(lockService.containerService)
            lockUIController.unregister()
            serviceLayout = null
            lockService.musicOverlay?.release()
            lockService.onUnlock()
        }

    }
    /**
     * Has no effect unless the container service is a CallAccessibilityService.
     */
    fun onForgetMode(passcode: Boolean){
        if(lockService.containerService is CallAccessibilityService){
            (lockService.containerService as CallAccessibilityService).onForgetMode(passcode)

        }
    }



    override fun onScreenOn() {
        logMessage("onScreenOn")
        lockService.notificationController!!.resetScroll()
        lockUIController.onScreenOn()
    }

    override fun onScreenOff() {
        logMessage("onScreenOff")
        lockUIController.onScreenOff()
    }

    /**
     * Uses the view's own onRemove; for LockUI, this removes the view and then fires any stored
     * notification click. If there is no WindowManager, the handle is still dropped and nothing is
     * removed.
     */
    override fun hide() {
        lockView?.let {
            windowManager?.let { wm -> it.onRemove(wm) }
            lockView = null
        }
    }

    override fun show(lockInterface: LockInterface) {
        if (!isAdded()) {
            onStart(lockInterface)
        }
    }

    /**
     * For LockUI, passing two nulls clears both the key and the PendingIntent.
     */
    override fun clearPendingIntent() {
        lockView?.setNotificationClick(null, null)
    }

    /**
     * Does nothing while no lockView is attached; LockUI keeps the key in preference to the
     * intent.
     */
    override fun setNotificationClick(key: String?, pi: PendingIntent?) {
        lockView?.setNotificationClick(key, pi)
    }

    override fun isNull(): Boolean {
        return windowManager == null || lockView == null
    }

    fun updateMode(lockMode: LockMode) {
        lockView?.let {
            logMessage("updateMode, mode: $lockMode")
            // AMOLED and COLOR restyle the overlay in place. Any other mode removes the view but
            // leaves lockView set, so isAdded turns false while isNull stays false.
            when (lockMode) {
                LockMode.AMOLED -> {
                    lockUIController.onAmoledUI()
                    lockService.notificationController!!.onAmoledUI()
                }

                LockMode.COLOR -> {
                    lockUIController.onColorUI()
                    lockService.notificationController!!.onColorUI()
                }

                else -> {
                    logMessage("Removing as lockMode updated to: $lockMode")
                    LockOverlay.removeViewFromScreen(windowManager, it)
                }
            }
        } ?: logMessage("No lock view to update, mode: $lockMode")
    }

    fun updateBrightness(brightness: Float) {
        windowManager?.let { wm ->
            LockOverlay.layoutParam?.let { params ->
                try {
                    // The value is written into the shared LockOverlay params before
                    // updateViewLayout, so if that call throws, the value is still kept in the
                    // params.
                    params.screenBrightness = brightness
                    lockView?.getView()?.let { view ->
                        wm.updateViewLayout(view, params)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    companion object {
        private const val TAG = "ScreenLockImplAccess"

        private fun logMessage(message: String) {
            Log.d(TAG, message)
        }
    }
}
