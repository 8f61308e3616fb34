/*
 * A FrameLayout inflated from a layout resource that takes volume key events and counts quick
 * repeated presses. Once setListener has linked it to a ScreenLock, a fast second press stops that
 * lock with onStop(true).
 */
package com.welrovan.smart.android.beta.screenlock.locker

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.welrovan.smart.android.beta.widget.R

class ServiceLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var neonLock: ScreenLock? = null
    private var count = 0
    private var hitTime: Long = 0L


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val action = event.action
        val keyCode = event.keyCode
        when (keyCode) {
            // Both volume keys are consumed on down and up, so they never change the volume. Only
            // ACTION_DOWN counts as a press.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (action == KeyEvent.ACTION_DOWN) hit()
                return true
            }

            else -> return super.dispatchKeyEvent(event)
        }
    }

    fun setListener(neonLock: ScreenLock) {

        this.neonLock = neonLock
    }


    // Two volume key presses, each within a second of the last, stop the lock.
    private fun hit() {

        // Example: presses at 0 ms and 600 ms give count 1 and then 2, which stops the lock. A gap
        // of 1000 ms or more sets count back to 1. Count is not cleared after a stop, so more
        // quick presses call onStop again.
        if (System.currentTimeMillis() - hitTime < 1000) {
            count++
            hitTime = System.currentTimeMillis()
            if (count > 1) {

                // neonLock stays null until setListener runs, so earlier presses only update the
                // counter.
                neonLock?.onStop(true)
            }
        } else {
            count = 1
            hitTime = System.currentTimeMillis()
        }
    }

    companion object {
        @JvmStatic
        fun getView(c: Context): ServiceLayout {
            // The view is inflated without a parent, so the caller must attach it. The cast throws
            // if the layout root is not a ServiceLayout.
            return LayoutInflater.from(c).inflate(R.layout.service_lock, null) as ServiceLayout
        }
    }
}
