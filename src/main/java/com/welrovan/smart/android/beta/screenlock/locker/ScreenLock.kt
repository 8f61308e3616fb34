/*
 * Declares the controls of a lock screen: start and stop, screen on and off, show, hide and reset
 * with a LockInterface, plus notification clicks and flashlight access.
 */
package com.welrovan.smart.android.beta.screenlock.locker

import android.app.PendingIntent

import com.welrovan.smart.android.beta.search.utils.FlashlightController
import com.welrovan.smart.android.beta.theme.LockInterface

interface ScreenLock {
    fun onStart(lockInterface: LockInterface)
    fun onScreenOn()
    fun onScreenOff()
    /**
     * ServiceLayout passes true here after two quick volume presses.
     */
    fun onStop(destroy: Boolean)
    fun clearPendingIntent()
    fun show(lockInterface: LockInterface)
    fun hide()
    fun reset(lp: LockInterface)
    /** Both are null to clear the click, as the lock views do. */
    fun setNotificationClick(key: String?, pi: PendingIntent?)
    fun isNull(): Boolean
    val flashLightController: FlashlightController
    fun isAdded(): Boolean
}
