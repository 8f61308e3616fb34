/*
 * Walks OnBoardingActivity through its pages by clicking the real buttons: agreement and Start
 * lead to the permission step, Skip or Allow lead to page 3, Skip apps leads to page 4 and Finish
 * leads to home. Each click is followed by obSettle, whose condition watches a footer or page turn
 * visible, because the pages change only after the IO thread and the paused main looper have run.
 * walkToStep3 is the shared route to page 3. From there the tests check the first-launch flag, the
 * home intent, the stored folder choice and the lock-screen setting.
 */
package com.welrovan.smart.android.beta

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.welrovan.smart.android.beta.applock.LockAccessibilityService
import com.welrovan.smart.android.beta.screenlock.NLService
import android.content.Intent
import android.widget.CheckBox
import android.view.View
import com.welrovan.smart.androidx.utils.isVisible
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OnBoardingFlowTest {

    /**
     * setup() runs the activity through create, start, resume and visible, so its buttons are laid
     * out and clickable.
     */
    private fun start(): OnBoardingActivity =
        Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()

    /** Agreement ticked, Start, then Skip on the permission step: page 3 is shown. */
    private fun walkToStep3(activity: OnBoardingActivity) {
        activity.findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        activity.findViewById<View>(R.id.btn_start).performClick()
        // Page 2 counts as reached once its footer is visible; the condition lets obSettle stop
        // polling early.
        obSettle { activity.findViewById<View>(R.id.lin_footer_page2).isVisible }
        activity.findViewById<View>(R.id.btn_skip_permission).performClick()
        obSettle { activity.findViewById<View>(R.id.page_3).isVisible }
        assertTrue(activity.findViewById<View>(R.id.page_3).isVisible)
    }

    @Test
    fun walksFromAgreementToHome() {
        val app = RuntimeEnvironment.getApplication()
        val activity = start()
        // A fresh activity reads as a first launch; finishing onboarding clears the flag, as
        // checked after Finish.
        assertTrue(SharedValues.isAppFirstLaunch(activity))
        walkToStep3(activity)
        activity.findViewById<View>(R.id.btn_skip_apps).performClick()
        obSettle { activity.findViewById<View>(R.id.page_4).isVisible }
        activity.findViewById<View>(R.id.btn_finish).performClick()
        obSettle { activity.isFinishing }

        assertTrue(activity.isFinishing)
        assertFalse(SharedValues.isAppFirstLaunch(activity))
        val home: Intent? = shadowOf(activity).nextStartedActivity
        assertNotNull(home)
        // The handover intent is ACTION_MAIN with CATEGORY_HOME, limited to this program's package
        // so it reaches the launcher here rather than any other home app.
        assertEquals(Intent.ACTION_MAIN, home!!.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(app.packageName, home.`package`)
    }

    @Test
    fun uncheckedAgreementOnlyShowsToast() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_start).performClick()
        // With no condition obSettle runs every round, giving a late toast or page change time to
        // appear before the checks that nothing moved on.
        obSettle()
        assertEquals(activity.getString(R.string.ob_toast_agreement), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.lin_footer_page1).isVisible)
        assertFalse(activity.findViewById<View>(R.id.lin_footer_page2).isVisible)
    }

    @Test
    fun folderChoiceIsStoredForAddFolderItemsTask() {
        val activity = start()
        walkToStep3(activity)
        activity.findViewById<CheckBox>(R.id.cb_folder).isChecked = false
        activity.findViewById<View>(R.id.btn_skip_apps).performClick()
        obSettle()
        // AddFolderItemsTask.loadSmartFoldersIfNotLoaded skips the smart folders when this is set.
        val prefs = activity.getSharedPreferences("smart_folder", Application.MODE_PRIVATE)
        // Unticking the folder box still leaves true under folder_added in the smart_folder
        // preferences.
        assertTrue(prefs.getBoolean("folder_added", false))
    }

    /** Lock screen ticked: Allow walks the accessibility and notification-access dialogs, then step 3, then home. */
    @Test
    fun lockScreenWalkOpensBothPermissionDialogsAndReachesHome() {
        val app = RuntimeEnvironment.getApplication()
        // With these runtime permissions and the settings-write op already granted, the Allow path
        // has only the accessibility and notification-access dialogs left to walk.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val activity = start()
        activity.findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        activity.findViewById<View>(R.id.btn_start).performClick()
        obSettle { activity.findViewById<View>(R.id.lin_footer_page2).isVisible }
        activity.findViewById<CheckBox>(R.id.cb_lock_screen).isChecked = true
        activity.findViewById<View>(R.id.btn_allow).performClick()
        // getLatestDialog is null until some dialog has been shown, hence the safe call.
        obSettle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val access: Dialog = ShadowDialog.getLatestDialog()
        // The yes option is chosen before OK; the OK then starts the accessibility settings screen
        // for a result.
        access.findViewById<View>(R.id.lin_check_yes).performClick()
        access.findViewById<View>(R.id.dialog_ok).performClick()
        val toAccessibility = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, toAccessibility.action)
        // The user's switch in Settings is simulated by listing the service among the enabled
        // accessibility services and among the running services before the result comes back.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, LockAccessibilityService::class.java).flattenToString())
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LockAccessibilityService::class.java) }))
        // The result code is 0, yet the walk still moves on, so the activity does not need
        // RESULT_OK here.
        shadowOf(activity).receiveResult(toAccessibility, 0, null)
        // The notification-access dialog is the next to show; waiting for a dialog other than
        // access keeps the first one from being reused.
        obSettle { ShadowDialog.getLatestDialog() != access }

        val notification: Dialog = ShadowDialog.getLatestDialog()
        notification.findViewById<View>(R.id.dialog_ok).performClick()
        val toNotificationAccess = shadowOf(activity).nextStartedActivityForResult.intent
        // Notification-listener access is granted the same way, by listing NLService under that
        // secure setting.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString())
        shadowOf(activity).receiveResult(toNotificationAccess, 0, null)
        obSettle { activity.findViewById<View>(R.id.page_3).isVisible }
        assertTrue(activity.findViewById<View>(R.id.page_3).isVisible)
        // Coming through both grants leaves the lock screen switched on in AppSettings.
        assertTrue(com.welrovan.smart.android.beta.settings.AppSettings.get().isLockScreenEnable)

        activity.findViewById<View>(R.id.btn_skip_apps).performClick()
        obSettle { activity.findViewById<View>(R.id.page_4).isVisible }
        activity.findViewById<View>(R.id.btn_finish).performClick()
        obSettle { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
