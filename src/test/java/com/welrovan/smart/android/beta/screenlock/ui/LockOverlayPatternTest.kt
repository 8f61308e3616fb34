/*
 * Robolectric test that unlocks the pattern overlay with synthetic touches. It stores the SHA-1 of
 * a four-cell pattern from LockPatternUtils.patternToSha1 and sets lock mode 2. After screen-off,
 * draw feeds the same cells in reverse, which must keep the overlay. After a 2500 ms idle, the
 * right order must remove it.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.os.SystemClock
import android.view.MotionEvent
import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.widget.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockOverlayPatternTest {

    /**
     * Treats the view width as three equal columns and touches each cell at its centre, (index +
     * 0.5) × step. With width 300, a cell at row 1, column 2 gets x 250 and y 150. It sends DOWN
     * on the first cell, MOVE through the rest, and UP on the last, all stamped with the same
     * time.
     */
    private fun draw(view: LockPatternView, cells: List<LockPatternView.Cell>) {
        val step = view.width / 3f
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, c: LockPatternView.Cell) = MotionEvent.obtain(t, t, action,
            (c.column + 0.5f) * step, (c.row + 0.5f) * step, 0)
        view.onTouchEvent(ev(MotionEvent.ACTION_DOWN, cells.first()))
        cells.drop(1).forEach { view.onTouchEvent(ev(MotionEvent.ACTION_MOVE, it)) }
        view.onTouchEvent(ev(MotionEvent.ACTION_UP, cells.last()))
        LockTestSupport.idle()
    }

    @Test
    fun drawnPatternUnlocksOverlay() {
        LockTestSupport.resetSettings()
        // Three cells along the top row, then one step down.
        val pattern = listOf(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
            LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2))
        LockSetting.getLock().setRecoveryPattern(LockPatternUtils.patternToSha1(pattern))
        LockSetting.getLock().setLockMode(2, false)
        LockTestSupport.awaitIo()
        val service = LockTestSupport.startLockService()

        LockTestSupport.screenOff()
        val overlay = LockTestSupport.overlay(service)
        assertNotNull(overlay)
        val view = overlay!!.findViewById<LockPatternView>(R.id.pattern_view)

        // The same cells in reverse order, so only the order differs from the stored pattern.
        draw(view, pattern.reversed())
        assertNotNull("a different pattern keeps the lock", LockTestSupport.overlay(service))
        // A pause after the rejected pattern before drawing again on the same view.
        LockTestSupport.idle(2500)
        draw(view, pattern)
        assertNull("the right pattern unlocks", LockTestSupport.overlay(service))
    }
}
