package com.welrovan.smart.android.beta

import android.app.Application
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OnBoardingFlowTest {

    private fun start(): OnBoardingActivity =
        Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()

    /** Agreement ticked, Start, then Skip on the permission step: page 3 is shown. */
    private fun walkToStep3(activity: OnBoardingActivity) {
        activity.findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        activity.findViewById<View>(R.id.btn_start).performClick()
        obSettle { activity.findViewById<View>(R.id.lin_footer_page2).isVisible }
        activity.findViewById<View>(R.id.btn_skip_permission).performClick()
        obSettle { activity.findViewById<View>(R.id.page_3).isVisible }
        assertTrue(activity.findViewById<View>(R.id.page_3).isVisible)
    }

    @Test
    fun walksFromAgreementToHome() {
        val app = RuntimeEnvironment.getApplication()
        val activity = start()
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
        assertEquals(Intent.ACTION_MAIN, home!!.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(app.packageName, home.`package`)
    }

    @Test
    fun uncheckedAgreementOnlyShowsToast() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_start).performClick()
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
        assertTrue(prefs.getBoolean("folder_added", false))
    }
}
