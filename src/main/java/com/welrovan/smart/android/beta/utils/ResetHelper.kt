/*
 * Returns the launcher to a first-run state and reopens onboarding. resetLauncher runs in the
 * activity's lifecycle scope and sets SharedValues.mShouldRestart. It then resets the
 * InvariantDeviceProfile and LauncherAppState singletons. Next, on the IO dispatcher, it clears a
 * fixed list of shared-preference files and deletes a fixed list of databases. Finally it starts
 * OnBoardingActivity in a new, cleared task. Onboarding starts whether or not the reset threw, but
 * mShouldRestart is set back to false only on success.
 */
package com.welrovan.smart.android.beta.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.android.launcher3.InvariantDeviceProfile
import com.android.launcher3.LauncherAppState
import com.welrovan.smart.android.beta.OnBoardingActivity
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.settings.AppSettings

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ResetHelper {
    fun resetLauncher(activity: FragmentActivity) {
        // lifecycleScope starts this on the main thread and cancels it if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            SharedValues.mShouldRestart = true
            try {
                val context = activity.applicationContext
                InvariantDeviceProfile.INSTANCE.reset()
                LauncherAppState.INSTANCE.reset()
                // Suspends until every preference and database step has finished, so onboarding
                // starts only after the reset.
                withContext(Dispatchers.IO) {
                    resetAll(context)
                }
                val intent = Intent(activity, OnBoardingActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
                // Back cannot return to the old screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                SharedValues.mShouldRestart = false
            } catch (e: Exception) {
                e.printStackTrace()
                // Failure path: onboarding still starts, but mShouldRestart stays true.
                val intent = Intent(activity, OnBoardingActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
            } finally {
                // Runs on both paths, so the calling activity always finishes.
                activity.finish()
            }
        }
    }

    private suspend fun resetAll(context: Context) {
        withContext(Dispatchers.IO) {
            // API 24 and later expose dataDir directly. Below that, getDatabasePath gives
            // <data>/databases/cmb_launcher.db, and going up two parents reaches the data
            // directory. If that database file does not exist, the result is null.
            val dataDir =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.dataDir
                } else {
                    val dbPath = File(context.getDatabasePath("cmb_launcher.db").path)
                    if (dbPath.exists()) {
                        dbPath.parentFile?.parentFile
                    } else {
                        null
                    }
                }

            val prefs = arrayOf(
                "com.welrovan.smart.android.beta.prefs",
                "UserConfig",
                "application_settings",
                "lock_settings",
                "search_settings",
                "UserRemoteConfig",
                "theme_settings",
                "smart_folder",
                "pref_language"
            )
            if (dataDir != null) {
                // Each existing file is first emptied through a committed editor and then deleted.
                // Clearing first also empties any SharedPreferences instance already loaded in
                // memory, which deleting the file alone would leave intact.
                for (pref in prefs) {
                    val file = File(dataDir, "shared_prefs/$pref.xml")
                    Log.e("FILE", "$pref => ${file.exists()} => ${file.absolutePath}")
                    if (file.exists()) {
                        context.getSharedPreferences(pref, Context.MODE_PRIVATE)
                            .edit().let {
                                it.clear()
                                it.commit()
                            }
                        Log.e("FILE", "$pref =>Delete ${file.delete()}")
                    } else {
                        Log.e(
                            "FILE",
                            "$pref =>Cleared ${
                                context.getSharedPreferences(
                                    pref,
                                    Context.MODE_PRIVATE
                                ).edit().clear().commit()
                            }"
                        )
                    }
                }
            } else {
                // Without a data directory, preferences are only cleared and their files stay on
                // disk.
                for (pref in prefs) {
                    Log.e(
                        "PREF",
                        "$pref =>Cleared ${
                            context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear()
                                .commit()
                        }"
                    )
                }
            }
            val database = arrayOf(
                "cmb_launcher.db",
                "cmb_app_icons.db",
                "user_pref.db"
            )

            // Exceptions are swallowed per database, so one failure does not stop the others from
            // being deleted.
            for (name in database) {
                try {
                    val file = context.getDatabasePath(name)
                    Log.e("FILE", "$name => ${file.exists()} => ${file.absolutePath}")
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: java.lang.Exception) {
                }
            }
            // AppSettings.init runs last, after all preferences and databases have been cleared.
            AppSettings.init(context)
        }
    }
}
