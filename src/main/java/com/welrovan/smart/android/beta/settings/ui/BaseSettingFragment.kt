package com.welrovan.smart.android.beta.settings.ui

import androidx.fragment.app.Fragment

/**
 * Base of every settings screen shown in SettingsActivity's content_settings. Each screen names
 * its title; the host shows the title of the screen on top (also after back, see
 * SettingsActivity.updateTitle).
 */
abstract class BaseSettingFragment : Fragment() {

    abstract val titleRes: Int

    override fun onResume() {
        super.onResume()
        // Only the screen on top of the stack sets the title, so a screen beneath a newer one
        // leaves the title alone when the activity resumes.
        if (id == 0 || parentFragmentManager.findFragmentById(id) === this) {
            activity?.setTitle(titleRes)
        }
    }
}
