/*
 * Robolectric tests for PasscodeActivity and SystemAuthenticationActivity. The type helper presses
 * keypad keys found by their text. createsThenVerifiesPasscode uses it to enter a code twice and
 * checks that LockSetting stores it. It then opens a second activity that must reject a wrong code
 * and accept the stored one. Other tests follow an avatar pick to the crop screen, and check that
 * a device-credential request survives recreation and that its result ends in a broadcast.
 */
package com.welrovan.smart.android.beta.lock

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.welrovan.smart.android.beta.blur.ProfileCropActivity
import com.welrovan.smart.android.beta.screenlock.ui.LockTestSupport
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLayout
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.widget.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasscodeActivityTest {

    /**
     * For each character, clicks the first child whose text equals it. first throws if no key
     * shows that digit, and every child must be a TextView for the cast. After the last digit it
     * idles 1000 ms so delayed work runs before the caller asserts.
     */
    private fun type(activity: Activity, code: String) {
        val pad = activity.findViewById<PasscodeLayout>(R.id.passcode_layout)
        for (digit in code) {
            (0 until pad.childCount).map { pad.getChildAt(it) as TextView }
                .first { it.text.toString() == digit.toString() }.performClick()
        }
        LockTestSupport.idle(1000)
    }

    @Test
    fun createsThenVerifiesPasscode() {
        // Reset so a passcode left by an earlier test cannot turn this first activity into a
        // verify screen.
        LockTestSupport.resetSettings()

        val create = Robolectric.buildActivity(PasscodeActivity::class.java).setup().get()
        // The same code entered twice sets it; the activity finishing with RESULT_OK is the sign
        // it was accepted.
        type(create, "1357")
        type(create, "1357")
        // Waited for before reading LockSetting, which the next line checks.
        LockTestSupport.awaitIo()
        assertTrue(create.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals("1357", LockSetting.get().recoveryPasscode)

        // A fresh activity after the code is stored, which here asks for the code instead of
        // creating one.
        val verify = Robolectric.buildActivity(PasscodeActivity::class.java).setup().get()
        type(verify, "2468")
        assertFalse("a wrong code keeps it open", verify.isFinishing)
        type(verify, "1357")
        assertTrue(verify.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
    }

    @Test
    fun pickedAvatarGoesToCrop() {
        LockTestSupport.resetSettings()
        val activity = Robolectric.buildActivity(PasscodeActivity::class.java).setup().get()
        // Called directly with the avatar view; the activity it starts for a result is taken as
        // the picker.
        activity.onProfileClick(activity.findViewById(R.id.image_avatar))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker with RESULT_OK and a content Uri, as a chosen image would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        assertEquals(ProfileCropActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun credentialScreenOutlivesRotation() {
        val app = RuntimeEnvironment.getApplication()
        // Marking the keyguard and device secure gives SystemAuthenticationActivity a credential
        // to ask for.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        val controller = Robolectric.buildActivity(SystemAuthenticationActivity::class.java).setup()
        // Captured before recreation so this first request can be answered by the new instance.
        val asked = shadowOf(controller.get()).nextStartedActivityForResult
        LockTestSupport.idle(3000)
        // recreate() replaces the activity instance as a configuration change such as rotation
        // does.
        controller.recreate()
        val activity = controller.get()
        assertNull("not asked again", shadowOf(activity).nextStartedActivityForResult)
        // The original request's intent carries the result back, now to the recreated instance.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS", shadowOf(app).broadcastIntents.last().action)
    }
}
