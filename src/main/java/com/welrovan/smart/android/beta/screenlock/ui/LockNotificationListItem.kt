package com.welrovan.smart.android.beta.screenlock.ui

import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay

/**
 * One row of the lock-screen notification list: the music banner, an app's header, or one of its
 * notifications.
 */
sealed class LockNotificationListItem {
    data class MusicPlayer(val musicOverlay: MusicOverlay) : LockNotificationListItem()

    data class Header(
        val userKey: LockPackageUserKey,
        val appName: String,
        val time: Long
    ) : LockNotificationListItem()

    data class Notification(
        val userKey: LockPackageUserKey,
        val notification: NotificationBeanData,
        val isLast: Boolean
    ) : LockNotificationListItem()
}
