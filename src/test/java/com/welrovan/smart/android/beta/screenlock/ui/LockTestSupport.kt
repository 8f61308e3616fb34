/*
 * Test helpers for the screen-lock UI under Robolectric. TestLockService overrides the
 * accessibility service's hooks: the default lock pack is handed over at once, a notification
 * controller is installed, and opening settings or locking does nothing. LockTestSupport clears
 * the settings singletons, runs the main looper and the IO executor, starts the service and turns
 * the lock on by broadcast, and sends a screen-off broadcast. It then finds the lock overlay among
 * the views that Robolectric's window manager holds for a given service.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.welrovan.smart.android.beta.screenlock.BaseNotificationListener
import com.welrovan.smart.android.beta.screenlock.locker.ActionConsts
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.LockInterface
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.view.NotificationControllerCompat
import com.welrovan.smart.androidx.themepack.ThemeFactory
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The lock service as the app's accessibility service subclass builds it, with the default lock
 * pack loaded at once.
 */
class TestLockService : CallAccessibilityService() {
    override fun openLockSetting() {}

    /**
     * The callback runs before loadLockPack returns. The !! turns a null lock from the theme
     * factory into a NullPointerException.
     */
    override fun loadLockPack(callback: (LockInterface) -> Unit) {
        callback(ThemeFactory.get(this).getLock()!!)
    }

    override fun initNotificationController(): BaseNotificationController {
        // The controller is stored in the inherited controller field as well as returned. The !!
        // only unwraps the field that was just set.
        controller = NotificationControllerCompat(this)
        return controller!!
    }

    override fun lockScreen() {}

    /**
     * Exposes the protected onServiceConnected so a test can run the connection step on a service
     * that Robolectric created.
     */
    fun connect() = onServiceConnected()
}

object LockTestSupport {
    /**
     * A getter, so each read returns the current test's application rather than one captured at
     * first use.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Settings singletons and the lock UI's receiver outlive a test; start each test afresh. */
    fun resetSettings() {
        // Clears four statics by reflection: the two LockSetting instances, the AppSettings
        // instance and the listener's client receiver. The init calls then build new stores on the
        // current application.
        for ((cls, field) in listOf(LockSetting::class.java to "_instance", LockSetting::class.java to "_lockInstance",
                AppSettings::class.java to "_instance", BaseNotificationListener::class.java to "sClientReceiver")) {
            // set(null, null) writes null into the static field. A field name that is absent
            // throws NoSuchFieldException and fails the test.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        LockSetting.init(app)
        LockSetting.initLock(app)
        AppSettings.init(app)
    }

    /**
     * Queues one task on the IO executor and waits up to 10 seconds for it to run. If that
     * executor runs tasks in order, every task queued earlier has finished when the latch opens. A
     * timeout fails the assertion.
     */
    fun awaitIo() {
        val latch = CountDownLatch(1)
        AppExecutors.executeOnIoThread { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    fun idle(ms: Long = 0) {
        // With ms > 0, the main looper's clock moves forward by ms and delayed messages due by
        // then run. The idle call afterwards runs what is due now, including messages those
        // posted.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects the service and turns the lock on through its ENABLE broadcast. */
    fun startLockService(): TestLockService {
        // READ_PHONE_STATE is granted before the service is created, so any check made while it
        // starts already sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val service = Robolectric.setupService(TestLockService::class.java)
        service.connect()
        // setPackage limits the enable broadcast to this app's receivers, and idle then delivers
        // it on the main looper.
        app.sendBroadcast(Intent(ActionConsts.ACTION_LOCK_ENABLED).setPackage(app.packageName))
        idle()
        return service
    }

    fun screenOff() {
        // Sent without a package, as the system sends it. The handling is waited on in three
        // steps: the main looper, then work queued on the IO executor, then the main looper again
        // for anything that work posted back.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        awaitIo()
        idle()
    }

    /** The lock overlay in the service's window, laid out on a phone-sized screen; null when none. */
    fun overlay(service: Context): ServiceLayout? {
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Takes the first ServiceLayout among all views added to this window manager, or null if
        // there is none.
        val layout = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<ServiceLayout>().firstOrNull()
        layout?.let {
            // Measuring and laying out by hand at 1080 by 1920 pixels gives the overlay and its
            // children sizes and positions before a test reads them.
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 1920)
        }
        return layout
    }
}
