/*
 * Checks, through static helpers, whether the app's lock accessibility service and notification
 * service are enabled and alive, and opens the system accessibility settings when they are not.
 * isAccessibilityServiceEnabled first reads the secure setting that lists enabled accessibility
 * services. It then asks hasProcessKilled, which loads the service class by name and scans the
 * running-services list through isRunningService. handleAccessibility shows a confirm dialog whose
 * Yes button acts only when its checkbox is ticked. A process-wide isServiceRunningBind flag is
 * kept here for callers to set and read.
 */
package com.welrovan.smart.android.beta.lock

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.widget.R
import com.welrovan.smart.android.beta.wizard.CustomToast

class AccessibilityUtils {

    companion object {
        private const val TAG = "AccessibilityU"
        /**
         * Lives in the companion, so it is shared by every caller in the process and starts as
         * false in each new process.
         */
        private var isServiceRunningBind = false


        fun isServiceRunningBind(): Boolean {
            return isServiceRunningBind
        }

        fun setServiceRunningBind(serviceRunningBind: Boolean) {
            isServiceRunningBind = serviceRunningBind
        }

        const val ACTION_LOCK: String = "com.welrovan.smart.android.beta.lock.ACTION_LOCK_SCREEN"

        /**
         * Request code 996 lets the calling activity recognise this return in onActivityResult,
         * and NO_HISTORY keeps the settings screen off the back stack.
         */
        fun openAccessibilitySettings(context: Activity) {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.flags =
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            context.startActivityForResult(intent, 996)
        }

        /**
         * Builds the same intent as openAccessibilitySettings but leaves launching it to the
         * caller.
         */
        @JvmStatic
        fun getAccessibilitySettingsIntent(): Intent {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

            return intent
        }

        @JvmStatic
        fun handleAccessibility(activity: Activity?, messageId: Int, runnable: Runnable?) {
            if (activity == null) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val inflater = activity.getLayoutInflater()
                val alertView: View = inflater.inflate(R.layout.alert_checkbox_message, null)
                val txtMessage = alertView.findViewById(R.id.txt_message) as TextView
                val linCheck = alertView.findViewById(R.id.lin_check_yes) as LinearLayout
                val ckBox = alertView.findViewById(R.id.check_yes) as CheckBox

                // The whole row toggles the checkbox, so tapping its label ticks it too.
                linCheck.setOnClickListener {
                    ckBox.toggle()
                }

                txtMessage.setText(messageId)

                val butYes = alertView.findViewById(R.id.btn_yes) as Button
                val butNo = alertView.findViewById(R.id.btn_no) as Button
                val builder =
                    AlertDialog.Builder(activity).setView(alertView)
                val alertDialog = builder.create()
                // Showing is posted through the main-thread executor and runOnUiThread, while the
                // button listeners below are attached directly.
                AppExecutors.executeOnMainThread { activity.runOnUiThread(Runnable { alertDialog.show() }) }

                butNo.setOnClickListener {
                    alertDialog.cancel()
                }

                butYes.setOnClickListener {
                    if (ckBox.isChecked) {

                        try {
                            if (runnable != null) {
                                runnable.run()
                            } else
                                openAccessibilitySettings(activity)
                            activity.let {
                                CustomToast.Builder(it)
                                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility_required)
                                    .center()
                                    .show()
                            }
                            // Reached only if the runnable or settings launch did not throw. An
                            // exception skips both the toast and the cancel, so the dialog stays
                            // open.
                            alertDialog.cancel()
                        } catch (e: Exception) {
                        }

                    } else Toast.makeText(
                        activity,
                        com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        @JvmStatic
        fun isAccessibilityServiceEnabledOnly(context: Context): Boolean {
            try {
                // Compared as a substring of the colon-separated setting, so any enabled entry
                // whose text contains this package/class name also matches.
                val service =
                    context.packageName + "/com.welrovan.smart.android.beta.applock.LockAccessibilityService"
                val enabled = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                // A null setting, meaning no service is enabled, gives false, as does any
                // exception.
                return enabled != null && enabled.contains(service)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }


        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean {

            // Returns true only when the service is both enabled in settings and found running. An
            // enabled but stopped service gives false.
            if (isAccessibilityServiceEnabledOnly(context)) return !hasProcessKilled(context)

            return false
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun hasProcessKilled(context: Context): Boolean {

            try {
                // A missing class throws, and the result falls back to true, meaning killed.
                val runningService = Class.forName("com.welrovan.smart.android.beta.applock.LockAccessibilityService") //Service to check
                if (runningService != null)
                    // Killed means the class name is absent from the running-services list.
                    return !isRunningService(context, runningService as Class<out Service>)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }


        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun hasNotificationProcessKilled(context: Context): Boolean {

            try {
                // Same check as hasProcessKilled, applied to NLService.
                val runningService = Class.forName("com.welrovan.smart.android.beta.screenlock.NLService") //Service to check
                if (runningService != null)
                    return !isRunningService(context, runningService as Class<out Service>)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }


        private fun isRunningService(
            context: Context,
            runningService: Class<out Service>
        ): Boolean {
            try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                // Int.MAX_VALUE removes the limit on returned entries. Names are compared as fully
                // qualified class names. Any exception returns false, which the callers read as
                // killed.
                for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                    if (runningService.name == service.service.className) {
                        return true
                    }
                }

            } catch (e: Exception) {

            }
            return false
        }

        private fun loge(message: String) {
            Log.e(TAG, message)
        }

    }
}
