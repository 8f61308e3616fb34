/*
 * Declares what a lock screen service provides: its hosting Service, a localized Context, a music
 * overlay, a notification controller that may be null, and an unlock callback.
 */
package com.welrovan.smart.android.beta.screenlock

import android.app.Service
import android.content.Context

import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay

interface ILockerService {
    val notificationController: BaseNotificationController?
    val containerService: Service
    val localizedContext: Context
    val musicOverlay: MusicOverlay

    fun onUnlock()
}
