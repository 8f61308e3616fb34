/*
 * Relays device notifications from a notification listener service to a lock-screen controller in
 * the same app, using broadcasts limited to the app's own package. The service side converts each
 * StatusBarNotification to a NotificationBeanData on an IO coroutine and broadcasts it as posted,
 * removed or part of a full refresh. A full refresh is carried inside the intent when small, and
 * otherwise written to a file whose name is broadcast instead. Call notifications take a separate
 * synchronous path whose per-package state lives in callPackages. The companion's
 * startListeningLockUI and stopListeningLockUI register and remove one process-wide receiver that
 * hands each broadcast to a BaseNotificationController, and they tell the service through
 * START/STOP broadcasts.
 */
package com.welrovan.smart.android.beta.screenlock

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Pair

import androidx.annotation.RequiresApi
import com.welrovan.smart.android.beta.common.ContextCompat

import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.oem.FileHelper
import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData
import com.welrovan.smart.android.beta.screenlock.oem.NotificationListParcel
import com.welrovan.smart.android.beta.screenlock.oem.calculateParcelableSize
import com.welrovan.smart.android.beta.screenlock.oem.toNotificationBeanData
import com.welrovan.smart.android.beta.theme.api.AppExecutors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses supply the full refresh and open behaviour, and call registerListening and unregister
 * around their own lifecycle; the send methods are their way to push data to the controller.
 */
abstract class BaseNotificationListener : NotificationListenerService() {
    /**
     * Each launch on this scope runs on the IO dispatcher, so bean conversion, size measuring and
     * file writing stay off the thread that delivered the notification.
     */
    private val serviceScope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Starts true; the receiver below sets it false only on STOP_LISTENING and back to true on
     * START_LISTENING or any clear or refresh request, and subclasses can read it.
     */
    protected var lockUIConnected = true

    /**
     * Receives requests coming from the lock UI
     */
    private val pullNotificationReceiver = object : BroadcastReceiver() {
        // A broadcast with no action is ignored, and ACTION_REQUEST_OPEN is the one request that
        // leaves lockUIConnected unchanged.
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                ACTION_NOTIFICATION_START_LISTENING -> {
                    lockUIConnected = true
                }

                ACTION_NOTIFICATION_STOP_LISTENING -> {
                    lockUIConnected = false
                }

                ACTION_REQUEST_CLEAR_ALL -> {
                    lockUIConnected = true
                    onClearAllRequested()
                }

                ACTION_REQUEST_CLEAR -> {
                    lockUIConnected = true
                    // lockUIConnected is already true at this point, so a clear request without
                    // EXTRA_KEY still marks the UI connected before returning.
                    onClearNotification(intent.getStringExtra(EXTRA_KEY) ?: return)
                }

                ACTION_REQUEST_FULL_REFRESH -> {
                    lockUIConnected = true
                    onNotificationFullRefreshLock()
                }

                ACTION_REQUEST_OPEN -> {
                    val intentKey: String =
                        intent.getStringExtra(EXTRA_KEY) ?: return
                    openNotification(intentKey)
                }
            }
        }
    }

    /**
     * Post a notification
     *
     * @param notification: notification
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected fun sendNotificationPosted(notification: StatusBarNotification) {
        // Call events return here before the coroutine below, so they are broadcast at once
        // without conversion; call-category notifications that detectIsCallKey rejects still send
        // nothing, because fromStatusNotification drops CATEGORY_CALL.
        val pair = detectIsCallKey(notification)
        if (pair != null) {
            try {
                val intent = Intent(ACTION_NOTIFICATION_CALL)
                // setPackage confines delivery to receivers in this app, matching the not-exported
                // client receiver.
                intent.setPackage(packageName)
                intent.putExtra(EXTRA_PACKAGE, pair.first)
                intent.putExtra(EXTRA_CALL_IN, pair.second)
                sendBroadcast(intent)
            } catch (_: Exception) {

            }

            return
        }

        // The conversion is a suspend call, so it runs in a coroutine; a null bean means the
        // notification was filtered out and no broadcast is made, and any exception is dropped.
        serviceScope.launch {
            try {
                val intent = Intent(ACTION_NOTIFICATION_POSTED)
                intent.setPackage(packageName)
                fromStatusNotification(
                    notification, true
                )?.let {
                    intent.putExtra(EXTRA_NOTIFICATION_DATA, it)
                    sendBroadcast(intent)
                }
            } catch (_: Exception) {

            }
        }
    }

    /**
     * The removal of a notification
     *
     * @param notification: notification
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected fun sendNotificationRemoved(notification: StatusBarNotification) {
        // Removal uses the same filters as posting, so a notification that was never sent as
        // posted is not reported as removed either.
        serviceScope.launch {
            try {
                val bean: NotificationBeanData = fromStatusNotification(
                    notification, true
                )
                    ?: return@launch
                val intent = Intent(ACTION_NOTIFICATION_REMOVED)
                intent.putExtra(EXTRA_NOTIFICATION_DATA, bean)
                intent.setPackage(packageName)
                sendBroadcast(intent)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns the name of the application from the package name
     *
     * @param pname: package name
     * @param user : an user
     * @return Name of the application
     */
    private fun appName(pname: String, user: UserHandle): String {
        // From Android O, LauncherApps looks the package up for the notification's user, so apps
        // in other profiles resolve; older versions query the package manager without a user. Any
        // failure, including a null info hitting !!, yields an empty name.
        return try {
            val info: ApplicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val launcherApps = getSystemService(LauncherApps::class.java)
                launcherApps.getApplicationInfo(pname, 0, user)!!
            } else {
                packageManager.getApplicationInfo(pname, 0)
            }
            packageManager.getApplicationLabel(info).toString()
        } catch (e: Exception) {
            ""
        }
    }


    /**
     * register to listen
     */
    protected fun registerListening() {
        // The guard makes repeated calls no-ops until unregister resets the flag.
        if (isRegistered) return
        //register
        try {
            val filter = IntentFilter()
            filter.addAction(ACTION_REQUEST_FULL_REFRESH)
            filter.addAction(ACTION_REQUEST_CLEAR)
            filter.addAction(ACTION_REQUEST_CLEAR_ALL)
            filter.addAction(ACTION_REQUEST_OPEN)
            filter.addAction(ACTION_NOTIFICATION_START_LISTENING)
            filter.addAction(ACTION_NOTIFICATION_STOP_LISTENING)
            ContextCompat.registerReceiver(
                this, pullNotificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Exception) {
        } finally {
            isRegistered = true
        }
    }

    /**
     * Tracks whether pullNotificationReceiver is registered; read by registerListening and
     * unregister.
     */
    private var isRegistered = false

    /**
     * Delete all notification
     */
    protected fun onClearAllRequested() {
        // After cancelling, a full refresh is requested so the controller receives whatever
        // notifications remain.
        try {
            cancelAllNotifications()
            onNotificationFullRefreshLock()
        } catch (_: SecurityException) {
        }
    }

    /**
     * Delete the post notification
     *
     * @param key: key of the notification
     */
    protected fun onClearNotification(key: String) {
        try {
            // Only the one notification is cancelled; no refresh is triggered here, unlike
            // onClearAllRequested.
            cancelNotification(key)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Synchronization of all the current notifications
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected abstract fun onNotificationFullRefreshLock()

    /**
     * Open the application
     *
     * @param key: key of the notification
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected abstract fun openNotification(key: String)

    /**
     * Sends all active notifications, directly when small, otherwise through a file
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected fun sendNotificationFullRefresh(activeNotifications: List<StatusBarNotification>) {
        // mLock is the companion-wide object, so all instances share this lock.
        synchronized(mLock) {
            serviceScope.launch {
                // compress is false here, unlike the single post and remove paths; filtered
                // notifications are dropped before sizing.
                val listGen = activeNotifications.mapNotNull {
                    fromStatusNotification(it, false)
                }.toList()

                //convert to size
                val sizeInKB = NotificationListParcel(
                        listGen
                    ).calculateParcelableSize() / 1024
                // Both limits must hold for the inline path: 9 items measuring 300 KB go inline,
                // while 10 small items, or 3 items measuring 450 KB, go through a file.
                if (sizeInKB < 400 && listGen.size < 10) {//< 400KB
                    try {
                        val intent = Intent(ACTION_NOTIFICATION_FULL_REFRESH)
                        intent.setPackage(packageName)
                        intent.putParcelableArrayListExtra(
                            EXTRA_NOTIFICATIONS_LIST, ArrayList(listGen)
                        )
                        sendBroadcast(intent)
                    } catch (_: Exception) {
                    }
                    return@launch
                }


                // The timestamped name is the only key the client gets: it passes it back to
                // FileHelper to read the same file.
                val name = "ms_" + System.currentTimeMillis()
                // Lists of 200 or more are cut to the 200 newest by post time. Shorter lists are
                // written whole.
                val listReal = if (listGen.size >= 200) {
                    listGen.sortedByDescending { it.postTime }.take(200)
                } else listGen
                val fileHelper = FileHelper(name)
                // The write finishes before the PARTIAL broadcast below, so the client's read of
                // this name finds the written list.
                fileHelper.write(applicationContext, listReal)

                //send done event
                try {
                    // Carries only the file name in EXTRA_KEY; the list itself stays in the file.
                    val intent = Intent(ACTION_NOTIFICATION_PARTIAL)
                    intent.putExtra(
                        EXTRA_KEY, name
                    )
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                } catch (_: Exception) {
                }
            }

        }
    }

    /**
     * Return object to view
     *
     * @param sbn: notification
     * @return NotificationBean notification to view
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    suspend fun fromStatusNotification(
        sbn: StatusBarNotification, compress: Boolean
    ): NotificationBeanData? {
        // Minimum-priority notifications, group summaries, and transport and call categories never
        // become beans; callers treat null as "do not send".
        if (sbn.notification.priority == Notification.PRIORITY_MIN) return null
        // Kotlin's infix and binds tighter than !=, so this tests whether the summary bit is set.
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        if (sbn.notification.category != null) {
            if (sbn.notification.category == Notification.CATEGORY_TRANSPORT || sbn.notification.category == Notification.CATEGORY_CALL
            ) return null
        }

        // The app label is looked up again for each notification, and an empty label is passed on
        // when the lookup fails.
        val pname = sbn.packageName
        val user = sbn.user
        return sbn.toNotificationBeanData(
            applicationContext, appName(pname, user), compress
        )
    }

    /**
     * Detect call events to pass on more broadcast immediately
     *
     * @param sbn: notification
     */
    protected fun detectIsCallKey(sbn: StatusBarNotification): Pair<String, Boolean>? {
        // State machine keyed by package: an ongoing call notification with a full-screen intent
        // records the package and returns (package, true); a later non-ongoing call notification
        // from a recorded package removes it and returns (package, false). Example: incoming call
        // gives (pkg, true), the call ending gives (pkg, false), and a second ending notification
        // gives null.
        try {
            if (sbn.packageName == null) return null
            if (Notification.CATEGORY_CALL != sbn.notification.category) {
                return null
            }
            if (sbn.isOngoing) {//call on
                return if (sbn.notification.fullScreenIntent != null) {
                    callPackages[sbn.packageName] = true
                    Pair(sbn.packageName, true)
                } else {
                    //is not call
                    null
                }
            } else if (callPackages.containsKey(sbn.packageName)) {
                callPackages.remove(sbn.packageName)
                return Pair(sbn.packageName, false)
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Only unregisters when the flag is set, so calling it twice is harmless.
     */
    protected fun unregister() {
        if (isRegistered) {
            unregisterReceiver(pullNotificationReceiver)
            isRegistered = false
        }
    }


    companion object {

        /**
         * Holds the single client receiver for the process; non-null means the controller is
         * listening, and startListeningLockUI refuses to register a second one.
         */
        private var sClientReceiver: BroadcastReceiver? = null

        /**
         * Shared by every listener instance through sendNotificationFullRefresh.
         */
        val mLock = Any()

        /**
         * Use restart controller
         *
         * @param context: context need to renewing
         */
        @JvmStatic
        fun stopListeningLockUI(context: Context?) {
            logMessage("Reset controller")

            // Does nothing without a context or when no receiver was started; the STOP broadcast
            // makes the service set lockUIConnected to false.
            if (context == null || sClientReceiver == null) return
            try {
                context.unregisterReceiver(sClientReceiver)
                val intent = Intent(ACTION_NOTIFICATION_STOP_LISTENING)
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
                sClientReceiver = null
            } catch (_: Exception) {
            }
        }


        /**
         * Use start controller
         *
         * @param controller: controller need to restart
         * @param context: context need to renewing
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        fun startListeningLockUI(
            context: Context?, controller: BaseNotificationController
        ) {
            // A second start while a receiver exists returns without replacing the controller;
            // call stopListeningLockUI first to switch controllers.
            if (context == null || sClientReceiver != null) return

            logMessage("startListeningLockUI")

            sClientReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent) {
                    try {
                        val action = intent.action
                        logMessage("Action: $action")
                        if (action == null) return
                        when (action) {
                            ACTION_NOTIFICATION_POSTED -> {
                                val notification: NotificationBeanData =
                                    intent.getParcelableExtra<Parcelable?>(
                                        EXTRA_NOTIFICATION_DATA
                                    ) as? NotificationBeanData ?: return
                                controller.onNotificationPosted(notification)
                            }

                            ACTION_NOTIFICATION_REMOVED -> {
                                val notification: NotificationBeanData =
                                    intent.getParcelableExtra<Parcelable?>(
                                        EXTRA_NOTIFICATION_DATA
                                    ) as? NotificationBeanData ?: return
                                controller.onNotificationRemoved(notification)
                            }

                            ACTION_NOTIFICATION_FULL_REFRESH -> {
                                // The load time is stamped before parsing, so it is updated even
                                // when the list is missing and isLoadingNotification stays
                                // unchanged.
                                controller.lastLoadingTimeMS = System.currentTimeMillis()

                                // filterIsInstance drops any element that is not a
                                // NotificationBeanData; a missing list returns without calling the
                                // controller.
                                val notifications =
                                    intent.getParcelableArrayListExtra<Parcelable?>(
                                        EXTRA_NOTIFICATIONS_LIST
                                    )
                                        ?.filterIsInstance<NotificationBeanData>()
                                        ?: return
                                controller.onNotificationFullRefresh(notifications)
                                controller.isLoadingNotification = false
                            }

                            ACTION_NOTIFICATION_PARTIAL -> {
                                controller.lastLoadingTimeMS = System.currentTimeMillis()
                                // A missing file name returns early, leaving isLoadingNotification
                                // as it was.
                                val keyFile: String = intent.getStringExtra(EXTRA_KEY) ?: return

                                //load on IO Thread
                                AppExecutors.executeOnIoThread {
                                    // The file read and both controller updates run inside the
                                    // block given to executeOnIoThread, after onReceive has
                                    // returned.
                                    val ms = SystemClock.uptimeMillis()
                                    println("Reading => Saved file " + (SystemClock.uptimeMillis() - ms) + "ms")

                                    val fileHelper = FileHelper(keyFile)

                                    //load return
                                    val list = fileHelper.read(context)

                                    println("Reading completed- bind " + (SystemClock.uptimeMillis() - ms) + "ms at " + SystemClock.uptimeMillis())

                                    //return
                                    controller.onNotificationFullRefresh(list)
                                    controller.isLoadingNotification = false

                                }


                            }

                            ACTION_NOTIFICATION_CALL -> {
                                val pack = intent.getStringExtra(EXTRA_PACKAGE) ?: return
                                // A missing EXTRA_CALL_IN reads as false, the same as a call
                                // ending.
                                val isCallIn = intent.getBooleanExtra(EXTRA_CALL_IN, false)
                                controller.onNotificationCallReceived(pack, isCallIn)
                            }

                            else -> {}
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            // Listens for the five actions the service sends; the START broadcast goes out just
            // before registration, which lets the service mark the controller connected.
            val filter = IntentFilter()
            filter.addAction(ACTION_NOTIFICATION_POSTED)
            filter.addAction(ACTION_NOTIFICATION_REMOVED)
            filter.addAction(ACTION_NOTIFICATION_FULL_REFRESH)
            filter.addAction(ACTION_NOTIFICATION_CALL)
            filter.addAction(ACTION_NOTIFICATION_PARTIAL)
            try {
                val intent = Intent(ACTION_NOTIFICATION_START_LISTENING)
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)

                ContextCompat.registerReceiver(
                    context, sClientReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (_: Exception) {
            }
        }

        /**
         * Packages that currently have an active call, as recorded by detectIsCallKey; it is
         * shared across listener instances because it lives in the companion.
         */
        private val callPackages = mutableMapOf<String, Boolean>()

        /**
         * Request actions go from the controller side to the service's pullNotificationReceiver;
         * the NOTIFICATION actions go from the service to sClientReceiver, and both sides must use
         * these same constants.
         */
        const val ACTION_REQUEST_FULL_REFRESH =
            "com.welrovan.smart.android.beta.notification.ACTION_REQUEST_FULL_REFRESH"
        const val ACTION_NOTIFICATION_START_LISTENING =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_START_LISTENING"
        const val ACTION_NOTIFICATION_STOP_LISTENING =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_STOP_LISTENING"
        const val ACTION_NOTIFICATION_PARTIAL =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_PARTIAL"
        const val ACTION_NOTIFICATION_POSTED =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_POSTED"
        const val ACTION_NOTIFICATION_REMOVED =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_REMOVED"
        const val ACTION_REQUEST_CLEAR =
            "com.welrovan.smart.android.beta.notification.ACTION_CLEAR_NOTIFICATION"
        const val ACTION_REQUEST_CLEAR_ALL =
            "com.welrovan.smart.android.beta.notification.ACTION_CLEAR_ALL"
        const val ACTION_REQUEST_OPEN =
            "com.welrovan.smart.android.beta.notification.ACTION_REQUEST_OPEN"
        const val ACTION_NOTIFICATION_CALL =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_CALL"
        const val ACTION_NOTIFICATION_FULL_REFRESH =
            "com.welrovan.smart.android.beta.notification.ACTION_NOTIFICATION_FULL_REFRESH"
        /**
         * Extra keys shared by both directions; EXTRA_KEY carries a notification key for clear and
         * open requests, and a file name for PARTIAL.
         */
        const val EXTRA_KEY: String = "extra_key"
        const val EXTRA_PACKAGE: String = "extra_package"
        const val EXTRA_CALL_IN: String = "extra_call_in"
        const val EXTRA_NOTIFICATIONS_LIST: String = "extra_notifications_list"
        const val EXTRA_NOTIFICATION_DATA: String = "extra_notification_data"


        /**
         * The body is empty, so every logMessage call in this file produces no output.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun logMessage(message: String) {
        }


    }


}
