package com.welrovan.smart.android.beta.screenlock.ui

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.beta.screenlock.locker.ServiceLayout

/**
 * Overlay wrapper around a ServiceLayout that can replay a notification click once the overlay is
 * removed from the window.
 */
class LockUI(private val context: Service, private val serviceLayout: ServiceLayout) : BaseLockUi {
    private var pendingIntent: PendingIntent? = null
    private var notificationKey: String? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun getView(): ViewGroup {
        return serviceLayout
    }

    /**
     * The click (a notification key or a PendingIntent) fires only after removeView succeeds; if
     * removal throws, the exception is swallowed and the click is not run.
     */
    override fun onRemove(windowManager: WindowManager) {
        try {
            windowManager.removeView(serviceLayout)
            if (pendingIntent != null || notificationKey != null) {
                executePendingIntent()
            }
        } catch (_: Exception) {
        }
    }

    override fun setNotificationClick(key: String?, pi: PendingIntent?) {
        // A notification key takes precedence; the PendingIntent is only kept when there is no key
        notificationKey = key
        pendingIntent = if (key != null) null else pi
    }

    private fun executePendingIntent() {
        // Try notification key method first
        if (notificationKey != null && context is CallAccessibilityService) {
            context.notificationController.openNotification(notificationKey!!)
            notificationKey = null
            return
        }
        
        // Fallback to PendingIntent method
        pendingIntent?.let {
            try {
                // On Android 12+ an immutable PendingIntent is sent with result code 2 and a
                // completion callback on the main-thread handler; here the fields are cleared
                // inside that callback, so they stay set until the send completes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.isImmutable) {
                    it.send(context, 2, null, { _: PendingIntent, intent: Intent?, _: Int, _: String?, _: Bundle? ->
                        // Handle the callback when PendingIntent is executed; send has already
                        // started a resolvable activity, so only an unresolved one falls back
                        intent?.let { returnedIntent ->
                            val component = returnedIntent.resolveActivity(context.packageManager)
                            if (component == null) {
                                // If activity can't be resolved, try to get the package name and use main intent
                                try {
                                    val packageName = returnedIntent.getPackage() ?: ""
                                    val fallbackIntent = getMainIntent(packageName)
                                    fallbackIntent?.send()
                                } catch (e: Exception) {
                                    Log.e("LockUI", "Fallback intent failed: ${e.message}", e)
                                }
                            }
                        }
                        // Clear references after execution
                        pendingIntent = null
                        if (context is CallAccessibilityService) {
                            notificationKey = null
                        }
                    }, handler)
                } else {
                    // Older releases and mutable intents are sent without a callback, and both
                    // fields are cleared right away.
                    it.send()
                    notificationKey = null
                    pendingIntent = null
                }
            } catch (e: Exception) {
                // Both fields are cleared on failure so a later removal does not retry the same
                // click.
                Log.e("LockUI", "Failed to send PendingIntent: ${e.message}")
                // Clear references
                try {
                    if (notificationKey != null) {
                        notificationKey = null
                    }
                        pendingIntent = null

                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Builds a PendingIntent for the package's launch intent; returns null when anything throws.
     */
    private fun getMainIntent(packageName: String): PendingIntent? {
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            // Use elapsedRealtime as a simple unique value
            val requestCode = SystemClock.elapsedRealtime().toInt()
            // The request code is elapsedRealtime truncated to Int; after 2^31 ms of uptime (about
            // 24.8 days) it wraps to negative values.
            PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Apps targeting Android 12+ must state mutability, or PendingIntent creation
                    // throws IllegalArgumentException.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        } catch (e: Exception) {
            Log.e("LockUI", "Failed to get main intent for $packageName: ${e.message}", e)
            null
        }
    }

}
