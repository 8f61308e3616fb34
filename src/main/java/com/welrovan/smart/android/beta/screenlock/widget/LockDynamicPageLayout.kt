/*
 * Watches the touches its children receive to detect a lock gesture, without taking those touches
 * away. Each event the base FrameLayout does not intercept is passed to doubleTap, and on a finger
 * lift the callback from setDoubleTap runs if the registry reports shouldLock.
 */
package com.welrovan.smart.android.beta.screenlock.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import com.welrovan.smart.android.beta.gesture.DoubleTapToLockRegistry

class LockDynamicPageLayout : FrameLayout {
    val doubleTap = DoubleTapToLockRegistry()
    private var lock = Runnable {  }
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    fun setDoubleTap(callback: Runnable) {
        lock = callback
    }
    override fun onInterceptTouchEvent(mv: MotionEvent?): Boolean {
        return try {
            val superValue = super.onInterceptTouchEvent(mv)
            if (!superValue&& mv!=null) {
                doubleTap.add(mv)
                if (mv.actionMasked == MotionEvent.ACTION_UP) {
                    if (doubleTap.shouldLock()) {
                        lock.run()
                        // Returning true takes over the rest of the gesture: children get
                        // ACTION_CANCEL and later events go to this layout's onTouchEvent.
                        return true
                    }
                }
            }
            return superValue
        } catch (e: Exception) {
            false
        }

    }
}
