package com.welrovan.smart.android.beta.screenlock.ui

import android.app.PendingIntent
import android.view.ViewGroup
import android.view.WindowManager

/**
 * The lock overlay as it sits in the window: its root view, its removal, and the click queued to
 * run once it is gone.
 */
interface BaseLockUi {
    fun getView(): ViewGroup
    fun onRemove(windowManager: WindowManager)
    fun setNotificationClick(key: String?, pi: PendingIntent?)
}
