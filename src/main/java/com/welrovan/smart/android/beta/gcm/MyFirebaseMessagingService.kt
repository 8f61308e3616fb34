/*
 * Turns Firebase Cloud Messaging pushes into system notifications and uploads each new messaging
 * token. onMessageReceived reads its fields from the data map, fetches an optional icon and big
 * image with Glide, and hands everything to the companion's postNotification. postNotification
 * builds the tap intent, channel, icons and style, then posts under an id taken from the title's
 * hash. The two test helpers use the same loading and posting path with fixed theme data, run from
 * an activity's lifecycleScope. Token uploads run on serviceScope, which lives until onDestroy
 * cancels it.
 */
package com.welrovan.smart.android.beta.gcm

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.android.launcher3.Utilities
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrovan.smart.android.beta.Launcher
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
import com.welrovan.smart.android.beta.wizard.WelcomeWizard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Only the data payload leads to a posted notification; a push with an empty data map is just
 * logged.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * This scope lives as long as the service. onDestroy cancels it, which stops token uploads
     * still in progress.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    /**
     * These helpers need no service instance, so activities can call them too, as the test helpers
     * do.
     */
    companion object {

        private const val TAG = "MessagingService"

        // The result is null for an empty link, a link without an http prefix, or any failure.
        // Glide's blocking get runs on the IO dispatcher, so a caller on the main thread only
        // suspends.
        private suspend inline fun loadBitmap(
            context: Context,
            link: String,
            w: Int,
            h: Int
        ): Bitmap? {
            if (link.isEmpty() || !link.startsWith("http")) return null
            return try {
                withContext(Dispatchers.IO) {
                    // submit().get() blocks the IO thread until the bitmap is decoded or the
                    // request fails.
                    Glide.with(context).asBitmap().load(link).submit().get()
                }
            } catch (e: Exception) {
                // Network, decode and interruption errors all become null, so postNotification
                // falls back to the resource icon or skips the big picture.
                null
            }
        }

        // Callers wrap this in try/catch because building or posting can throw; it returns without
        // posting when permission is missing.
        @Throws(Exception::class)
        fun postNotification(
            context: Context, title: String, messageBody: String, icon: Bitmap?,
            image: Bitmap?, id: String, type: String?, click: String
        ) {
            // From Android 13 on, without the POST_NOTIFICATIONS grant nothing is built or shown
            // and no error is raised.
            if (Utilities.ATLEAST_T) {
                val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }
            // A non-empty id marks a theme push: it opens ThemesActivity and uses the theme
            // channel and the theme fallback icon.
            val isTheme = id.isNotEmpty()
            var intent = Intent(context, if (isTheme) ThemesActivity::class.java else Launcher::class.java)
            if (!isTheme && click.isNotEmpty() && click.startsWith("http")) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(click))
            } else if (click.isNotEmpty()) {
                intent.setData(Uri.parse(click))
            }
            // These extras are set only for theme pushes; FROM tags the launch as coming from a
            // promo notification.
            if (isTheme) {
                intent.putExtra("ID", id)
                intent.putExtra("TYPE", type)
                intent.putExtra("FROM", "PROMO_NOTIFICATION")
            }
            // NEW_TASK is needed because the intent starts from a service or application context,
            // not an activity. CLEAR_TOP reuses an existing instance of the target and drops the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 (S) on. FLAG_ONE_SHOT
            // lets the intent be sent only once, so a second tap on the same notification does
            // nothing. The notification id is the request code and FLAG_UPDATE_CURRENT puts this
            // push's extras in, so each notification opens its own target.
            val notifyId = title.hashCode()
            // The flag sets differ only by FLAG_IMMUTABLE, which older releases do not take.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getActivity(
                    context,
                    notifyId,
                    intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            else
                PendingIntent.getActivity(
                    context,
                    notifyId,
                    intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )

            // From Android O a notification must name a channel: theme pushes use the id
            // "theme_notification" and others "message", both got through WelcomeWizard. Older
            // releases build without a channel.
            val notificationBuilder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder(context, if (isTheme) {
                        WelcomeWizard.getNotificationChannelId(
                            context.applicationContext,
                            "theme_notification", "Theme Recommendation"
                        )
                    } else {
                        WelcomeWizard.getNotificationChannelId(
                            context.applicationContext,
                            "message", "Important Message"
                        )
                    })
                } else {
                    NotificationCompat.Builder(context.applicationContext)
                }
            // When no icon bitmap arrived, a resource image is decoded: the theme launcher
            // drawable for theme pushes, the notification mipmap otherwise.
            notificationBuilder.setLargeIcon(
                icon ?: BitmapFactory.decodeResource(
                    context.resources,
                    if (isTheme) com.welrovan.smart.android.beta.snakegame.R.drawable.app_launcher_theme
                    else com.welrovan.smart.android.beta.R.mipmap.ic_notification
                )
            )
                .setSmallIcon(com.welrovan.smart.android.beta.R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setContentInfo(messageBody)
            // Without a loaded image the notification keeps the standard layout; with one, the
            // expanded view shows it under the title, with the body as summary.
            if (image != null) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .setBigContentTitle(title)
                        .setSummaryText(messageBody)
                )
            }

            // Auto-cancel removes the notification once it is tapped.
            notificationBuilder.setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // getSystemService by class is used from API 23 on, the string lookup before it.
            val notificationManager = if (Utilities.ATLEAST_M) {
                context.getSystemService(NotificationManager::class.java)
            } else {
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // Because the id is title.hashCode(), a later push with the same title replaces the
            // shown one, while "1 Theme…" and "2 Theme…" show as two entries.
            notificationManager.notify(
                notifyId,
                notificationBuilder.build()
            )

        }

        // Posts 200 numbered theme notifications 100 ms apart. The loop runs in the activity's
        // lifecycleScope, so it stops when that activity is destroyed.
        fun testNotification(context: FragmentActivity) {
            context.lifecycleScope.launch {
                try {

                    val title = "Theme That Feel You"
                    val msg = "Message Body test to click test"
                    val id = "0b10c2ebd6"
                    val click = "https://www.share-site.example/share.php?id=com.welrovan.smart.android&referrer=utm_source%3Dfcm%26utm_medium%3Dnotification%26utm_content%3D0b10c2ebd6%26utm_campaign%3Dopen"
                    val image = "https://cdn.theme-files.example/uploads/themes/webp/2025/03/17/1742203518367-promo.webp"
                    val icon = "https://cdn.theme-files.example/uploads/themes/webp/2025/03/17/1742203518367-icon.webp"

                    val type = "theme"

                    val application = context.applicationContext

                    val icBitmap = withContext(Dispatchers.IO) {
                        loadBitmap(application, icon, 0, 0)
                    }
                        val outMetrics: DisplayMetrics =
                            application.resources.displayMetrics
                        // A 1080-pixel-wide screen asks for a 1080×540 image.
                        val deviceWidth = outMetrics.widthPixels
                        val imgBitmap = withContext(Dispatchers.IO) {
                            loadBitmap(application, image, deviceWidth, deviceWidth / 2)
                        }
                        // 0..199 is inclusive, giving 200 posts titled "1 …" to "200 …", each with
                        // its own hash and so its own notification.
                        for(i in 0..199) {
                            // Each post is made on the main dispatcher, while the delay below
                            // suspends without holding a thread.
                            withContext(Dispatchers.Main) {
                                postNotification(
                                    application,
                                    "${i + 1} $title",
                                    msg,
                                    icBitmap, imgBitmap, id, type, click
                                )
                            }
                            delay(100)
                        }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
        // Posts one theme notification with the caller's title; the work starts in the activity's
        // lifecycleScope and this method returns before it is posted.
        fun testNotificationWithTitle(context: FragmentActivity, title: String) {
            try {

                val msg = "Message Body test to click test"
                val id = "0b10c2ebd6"
                val click = "https://www.share-site.example/share.php?id=com.welrovan.smart.android&referrer=utm_source%3Dfcm%26utm_medium%3Dnotification%26utm_content%3D0b10c2ebd6%26utm_campaign%3Dopen"
                val image = "https://cdn.theme-files.example/uploads/themes/webp/2025/03/17/1742203518367-promo.webp"
                val icon = "https://cdn.theme-files.example/uploads/themes/webp/2025/03/17/1742203518367-icon.webp"


                val type = "theme"


                if (image.isNotEmpty() || icon.isNotEmpty()) {
                    val applicationContext = context.applicationContext
                    // The application context is captured before launching, so the coroutine does
                    // not hold the activity itself for loading or posting.
                    context.lifecycleScope.launch {
                        try {

                            val icBitmap = loadBitmap(applicationContext, icon, 0, 0)
                            val deviceWidth = applicationContext.resources.displayMetrics.widthPixels
                            val imgBitmap = loadBitmap(applicationContext, image, deviceWidth, deviceWidth / 2)

                             postNotification(
                                applicationContext,
                                title,
                                msg,
                                icBitmap, imgBitmap, id, type, click
                            )

                        } catch (e: Exception) {
                            // Load errors already end as null bitmaps, so this catch mostly sees
                            // failures from building or posting the notification.
                            Log.e("FCM", "Error while posting notification", e)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Same rules as the companion's loader, but it uses the service's application context.
     */
    private suspend fun loadBitmap(link: String, w: Int, h: Int): Bitmap? {
        if (link.isEmpty() || !link.startsWith("http")) return null
        return try {
            withContext(Dispatchers.IO) {
                Glide.with(applicationContext).asBitmap().load(link).submit().get()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Delivered by Firebase for each incoming message; everything is read from message.data, with
     * the notification block only as a fallback for title and body.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (message.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + message.data)
            try {
                // Title and body come first from data, then from the notification block, else "",
                // so a missing field never becomes null.
                val title = message.data["title"] ?: message.notification?.title ?: ""
                val msg = message.data["msg"] ?: message.notification?.body ?: ""
                val id = message.data["id"] ?: ""
                val click = message.data["clickAction"] ?: ""
                // Trimmed values go through toValidBaseFileUrl; the result is tested for emptiness
                // below and for an http prefix in loadBitmap.
                val image = (message.data["image"] ?: "").trim().toValidBaseFileUrl()
                val icon = (message.data["icon"] ?: "").trim().toValidBaseFileUrl()
                val type = message.data["type"] ?: ""

                // The analytics event is logged before any loading, with "no_id" standing in for
                // an empty id.
                Crash.logEventTheme(
                    "PushNotification",
                    "MyFirebaseMessagingService",
                    id.ifEmpty { "no_id" })
                // With an image or icon to fetch, loading and posting finish before this returns
                // (the service may be stopped right after), with the loads on the IO dispatcher.
                // Otherwise the notification is posted right away with the default icon.
                if (image.isNotEmpty() || icon.isNotEmpty()) {
                    runBlocking {
                        try {

                            val icBitmap = loadBitmap( icon, 96, 96)
                            val outMetrics: DisplayMetrics =
                                applicationContext.resources.displayMetrics
                            val deviceWidth = outMetrics.widthPixels
                            // Requests an image as wide as the screen and half as tall, e.g.
                            // 720×360 on a 720-pixel screen.
                            val imgBitmap = loadBitmap( image, deviceWidth, deviceWidth / 2)
                            // Posting happens inside runBlocking, so it completes before
                            // onMessageReceived returns.
                            postNotification(this@MyFirebaseMessagingService,
                                title,
                                msg,
                                icBitmap, imgBitmap, id, type, click
                            )
                        } catch (e: Exception) {
                            Log.e("FCM", "Error while posting notification", e)
                        }
                    }
                } else {
                    try {
                        // No bitmaps are passed, so postNotification uses the resource icon and no
                        // big picture.
                        postNotification(this,
                            title,
                            msg, null, null, id, type, click
                        )
                    } catch (e: Exception) {
                        Log.e("FCM", "Error while posting notification", e)
                    }
                }
            } catch (_: Exception) {
            }
        } else {
            // Pushes without data are only logged here; nothing is posted by this code.
            message.notification?.let {
                try {
                    Log.d(TAG, "Message notification : " + it.title + " - " + it.body)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * launch returns at once; the upload runs on the IO dispatcher and stops if onDestroy cancels
     * serviceScope first.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            serviceScope.launch {
                ApiService.updateFirebaseToken(applicationContext, token)
            }
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The scope is cancelled before super.onDestroy, so no upload started by this service keeps
     * running after it.
     */
    override fun onDestroy() {
        try{
            serviceScope.cancel()
        }catch(e:Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }

}
