/*
 * Robolectric tests for the lock overlay that the service from LockTestSupport.startLockService
 * shows on screen-off. The passcode test stores a 4-digit recovery code with lock mode 1 and
 * drives the overlay's keypad through type. A wrong code keeps the overlay and the right one
 * removes it. On the next screen-off, five wrong tries bring a countdown title and make the right
 * code ignored. Call-state tests set the TelephonyManager shadow to check two things: a ringing
 * call hides the overlay and the notification area comes back afterwards, and an off-hook call
 * prevents locking. One test builds a DigitalClockView on its own and checks its typeface.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.content.ComponentName
import android.graphics.Typeface
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.welrovan.smart.android.beta.booster.DigitalClockView
import com.welrovan.smart.android.beta.booster.DigitalSwitcher
import com.welrovan.smart.android.beta.screenlock.NLService
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLayout
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.widget.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockOverlayPasscodeTest {

    /**
     * Clicks each digit by matching key text, as the activity test's helper does, but takes the
     * pad itself and idles with the helper's default.
     */
    private fun type(pad: PasscodeLayout, code: String) {
        for (digit in code) {
            (0 until pad.childCount).map { pad.getChildAt(it) as TextView }
                .first { it.text.toString() == digit.toString() }.performClick()
        }
        LockTestSupport.idle()
    }

    @Test
    fun screenOffShowsPasscodeOverlay_wrongCodesLockOut_rightCodeRemovesIt() {
        LockTestSupport.resetSettings()
        // The 4 passed here and the digit count of 4 match the four-digit codes typed below.
        LockSetting.getLock().setRecoveryPasscode("2580", 4)
        LockSetting.getLock().setRecoveryPasscodeDigit(4)
        // Mode 1 is the mode this test pairs with the passcode keypad.
        LockSetting.getLock().setLockMode(1, false)
        LockTestSupport.awaitIo()
        val service = LockTestSupport.startLockService()

        // A wrong code keeps the overlay, the right one removes it.
        LockTestSupport.screenOff()
        var pad = LockTestSupport.overlay(service)!!.findViewById<PasscodeLayout>(R.id.passcode_layout)
        type(pad, "1111")
        assertNotNull("a wrong code keeps the overlay", LockTestSupport.overlay(service))
        // A pause after the wrong attempt before typing again on the same pad.
        LockTestSupport.idle(900)
        type(pad, "2580")
        assertNull("the right code removes the overlay", LockTestSupport.overlay(service))

        // Back on the next screen-off; five wrong codes lock the keypad for 30 s.
        LockTestSupport.screenOff()
        val overlay = LockTestSupport.overlay(service)
        assertNotNull("overlay shown again on screen-off", overlay)
        // The earlier overlay was removed, so the keypad is fetched again from the new one.
        pad = overlay!!.findViewById(R.id.passcode_layout)
        // Five wrong attempts with a 900 ms pause after each, then 1000 ms more before the title
        // is read.
        repeat(5) {
            type(pad, "1111")
            LockTestSupport.idle(900)
        }
        LockTestSupport.idle(1000)
        val title = overlay.findViewById<TextView>(R.id.passcode_lock_title).text.toString()
        // The title is the assertion message, so a failure shows what it actually said.
        assertTrue(title, title.contains("Try again in"))
        type(pad, "2580")
        // During the lockout even "2580" must leave the overlay in place.
        assertNotNull("locked out: the right code is ignored", LockTestSupport.overlay(service))
    }

    /** A clock laid out without anim_in/anim_out builds, and a new face reaches both views of a digit. */
    @Test
    fun clockWithoutAnimationsBuilds_typefaceReachesBothViewsOfADigit() {
        // Built straight from the application context with no parent or attributes.
        val clock = DigitalClockView(RuntimeEnvironment.getApplication())
        clock.updateTypeface(Typeface.MONOSPACE)
        val hour = clock.findViewById<DigitalSwitcher>(R.id.digital_hour1)
        // A DigitalSwitcher holds two child views, and both must carry the new face so a digit
        // change never shows the old one.
        assertEquals(2, hour.childCount)
        (0 until hour.childCount).forEach { assertSame(Typeface.MONOSPACE, (hour.getChildAt(it) as TextView).typeface) }
    }

    @Test
    fun notificationAreaBackAfterIncomingCall() {
        LockTestSupport.resetSettings()
        LockSetting.getLock().setNotificationEnabled(true)
        LockTestSupport.awaitIo()
        val app = LockTestSupport.app
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString())
        val service = LockTestSupport.startLockService()
        LockTestSupport.screenOff()
        val phone = shadowOf(service.getSystemService(TelephonyManager::class.java))
        // Ringing must take the overlay down; back at idle the overlay returns with its
        // notification container visible.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        LockTestSupport.idle()
        assertNull("a ringing call hides the lock", LockTestSupport.overlay(service))
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        LockTestSupport.idle()
        val area = LockTestSupport.overlay(service)!!.findViewById<View>(R.id.notification_container)
        assertEquals(View.VISIBLE, area.visibility)
    }

    @Test
    fun noLockOverOutgoingCall() {
        LockTestSupport.resetSettings()
        val service = LockTestSupport.startLockService()
        // Off-hook is set before the screen turns off, so the overlay must never appear at all.
        shadowOf(service.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        LockTestSupport.screenOff()
        assertNull("no lock over the call", LockTestSupport.overlay(service))
    }
}
