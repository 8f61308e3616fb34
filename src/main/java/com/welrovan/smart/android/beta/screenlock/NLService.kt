package com.welrovan.smart.android.beta.screenlock

import android.app.Notification
import android.app.PendingIntent
import android.service.notification.StatusBarNotification

/**
 * The notification listener the user allows in the system settings. It passes posted and
 * removed notifications to the lock screen, answers its refresh, clear and open requests, and
 * opens a notification by sending its content intent.
 */
class NLService : BaseNotificationListener() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        registerListening()
    }

    override fun onListenerDisconnected() {
        unregister()
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        try {
            unregister()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null || !lockUIConnected) return
        sendNotificationPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null || !lockUIConnected) return
        sendNotificationRemoved(sbn)
    }

    override fun onNotificationFullRefreshLock() {
        val active = try {
            activeNotifications?.toList() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
        sendNotificationFullRefresh(active)
    }

    override fun openNotification(key: String) {
        val sbn = try {
            activeNotifications?.firstOrNull { it.key == key }
        } catch (_: SecurityException) {
            null
        } ?: return
        try {
            sbn.notification.contentIntent?.send()
        } catch (_: PendingIntent.CanceledException) {
        }
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            onClearNotification(key)
        }
    }
}
