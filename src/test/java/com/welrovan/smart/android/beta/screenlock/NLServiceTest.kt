/*
 * Robolectric tests that tie NLService, the lock service's overlay and its notification rows
 * together. The first test enables notifications in LockSetting and registers NLService as an
 * allowed listener. It connects the listener, starts the lock service, turns the screen off and
 * posts a StatusBarNotification. It polls for the row, because it arrives asynchronously. Tapping
 * the row must remove the overlay and start the notification's intent. The second test attaches a
 * ServiceLayout through LockOverlay.addViewToScreen and sets an immutable PendingIntent as its
 * click. It removes the overlay, reports the send as finished, and checks that the activity starts
 * exactly once.
 */
package com.welrovan.smart.android.beta.screenlock

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.lock.PasscodeActivity
import com.welrovan.smart.android.beta.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.beta.screenlock.ui.LockOverlay
import com.welrovan.smart.android.beta.screenlock.ui.LockTestSupport
import com.welrovan.smart.android.beta.screenlock.ui.TestLockService
import com.welrovan.smart.android.beta.settings.LockSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NLServiceTest {

    @Test
    fun postedNotificationShowsOnOverlay_andTapSendsItsIntent() {
        val app = RuntimeEnvironment.getApplication()
        LockTestSupport.resetSettings()
        // Enabled and awaited before the lock service starts, so the overlay is built with its
        // notification list.
        LockSetting.getLock().setNotificationEnabled(true)
        LockTestSupport.awaitIo()
        // Putting the flattened component into this secure setting marks NLService as granted
        // listener access.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString())
        val listener = Robolectric.setupService(NLService::class.java)
        // setupService only creates the service and no system binds it as a listener, so the
        // connect callback is called by hand.
        listener.onListenerConnected()
        val service = LockTestSupport.startLockService()
        LockTestSupport.screenOff()
        val overlay = LockTestSupport.overlay(service)
        assertNotNull(overlay)

        // A custom action lets the started activity be recognised by action alone.
        val open = Intent("com.welrovan.smart.android.beta.test.OPEN_NOTE")
        val notification = Notification.Builder(app, "chat")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Dinner")
            .setContentText("At seven")
            .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Posted as this app's own notification with id 7, a null tag, the test's uid and user,
        // and the current time.
        val sbn = StatusBarNotification(app.packageName, app.packageName, 7, null, Process.myUid(), 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis())
        // Added to the shadow's active list first, so the listener's view of active notifications
        // agrees with the posted callback.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)

        // The bean is built on the listener's IO scope and comes back as a broadcast.
        val list = overlay!!.findViewById<RecyclerView>(R.id.recycler_lock_notifications)
        var row: android.view.View? = null
        // Up to 100 rounds of idle, a fresh overlay lookup and a 50 ms sleep, about 5 s. Each
        // round searches the list's children for the row whose title reads "Dinner"; rows without
        // a title view are skipped.
        for (i in 0 until 100) {
            LockTestSupport.idle()
            LockTestSupport.overlay(service)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView?>(R.id.titleTextView)?.text?.toString() == "Dinner" }
            if (row != null) break
            Thread.sleep(50)
        }
        assertNotNull("posted notification listed on the overlay", row)
        assertEquals("At seven", row!!.findViewById<TextView>(R.id.messageTextView).text.toString())

        // The tap must both remove the overlay and launch the wrapped intent, checked by its
        // action.
        row.performClick()
        LockTestSupport.idle()
        assertNull("tap unlocks the overlay", LockTestSupport.overlay(service))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(open.action, started?.action)
    }

    @Test
    fun immutableClickStartsItsActivityOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Set up directly instead of through startLockService, so only the overlay attached below
        // is in play.
        val service = Robolectric.setupService(TestLockService::class.java)
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The !! fails the test at once if addViewToScreen returns null.
        val ui = LockOverlay.addViewToScreen(service, ServiceLayout(service), wm)!!
        val pi = PendingIntent.getActivity(app, 0, Intent(app, PasscodeActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        ui.setNotificationClick(null, pi)
        // Removed before the send is reported finished, so the start must not depend on the
        // overlay still being attached.
        ui.onRemove(wm)
        // The system reports the finished send with the intent it started.
        shadowOf(pi).callLastOnFinished(shadowOf(pi).savedIntent, 0, null, null)
        LockTestSupport.idle()
        assertEquals(PasscodeActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // The first read consumed the start; a second empty read shows nothing launched it again.
        assertNull("started once", shadowOf(app).nextStartedActivity)
    }
}
