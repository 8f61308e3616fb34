/*
 * Extends ViewPager so that paging can be switched off at runtime. While paging is off, both touch
 * interception and touch handling return false, so swipes neither move pages nor take events away
 * from the children. Any exception thrown by ViewPager's own touch handling is caught and reported
 * as an unconsumed event.
 */
package com.welrovan.smart.android.beta.screenlock.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import com.welrovan.smart.android.beta.gesture.DoubleTapToLockRegistry

class DisableViewPager : ViewPager {

    private var enableTouch = true
    private var enableTap = true
    val doubleTap = DoubleTapToLockRegistry()
    private var lock = Runnable {  }
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    /**
     * Takes effect from the next touch event; postInvalidate only queues a redraw and may be
     * called from any thread.
     */
    fun setPagingEnabled(touch: Boolean) {
        enableTouch = touch
        postInvalidate()
    }

    fun setTappable(tappable: Boolean) {
        enableTap = tappable
        postInvalidate()
    }

    fun setDoubleTap(callback: Runnable) {
        lock = callback
    }

    override fun onInterceptTouchEvent(mv: MotionEvent?): Boolean {
        return try {
            return if (enableTouch) super.onInterceptTouchEvent(mv) else false
        } catch (e: Exception) {
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(mv: MotionEvent?): Boolean {
        return try {
            if (enableTouch) {
                super.onTouchEvent(mv)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }

}
