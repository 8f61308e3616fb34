/*
 * Turns a posted status-bar notification into a NotificationBeanData. It takes the notification's
 * text when there is any; when there is none, it renders the notification's RemoteViews layout to
 * PNG bytes instead. toNotificationBeanData drives the work: getContent picks the text,
 * toRVByArray inflates and recolours the layout on the main thread and compresses it on IO, and
 * drawableToByteArr turns icons into PNG bytes. When compression is requested, adjustForSizeLimit
 * measures the parceled size and drops or recompresses images step by step. chunkListBySize
 * separately groups list items so each group's parceled size stays under a KB limit.
 */
package com.welrovan.smart.android.beta.screenlock.oem

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notification content
 */
fun Notification.getContent(): String? {
    // Stays null below API M or when neither text extra exists. Big text wins over short text, and
    // trimming turns whitespace-only text into an empty string, not null.
    var content: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (extras.containsKey(Notification.EXTRA_TEXT) || extras.containsKey(
                Notification.EXTRA_BIG_TEXT
            )
        ) {
            val charSequence: Any? = extras.get(Notification.EXTRA_BIG_TEXT) ?: extras.get(
                Notification.EXTRA_TEXT
            )
            if (charSequence != null) {
                content = charSequence.toString().trim()
            }
        }
    }
    return content
}

suspend fun StatusBarNotification.toNotificationBeanData(
    context: Context,
    appName: String,
    compress: Boolean = false
): NotificationBeanData? {
    return try {
        // Only a present and true EXTRA_SHOW_WHEN keeps the notification's when value; a missing
        // or false flag gives 0.
        val postTime = if (notification.extras.containsKey(Notification.EXTRA_SHOW_WHEN)) {
            if (notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false))
                notification.`when`
                else 0L
        } else 0L
        // extract content and title
        val content = notification.getContent()
        // A missing title extra falls back to the app name.
        val title = (notification.extras.get(Notification.EXTRA_TITLE)?.toString() ?: appName)
        // render the view when there is no text content
        val rvData = if(content!=null) null else notification.toRVByArray(context, appName, title)
        // The layout is rendered only when content is null, so a custom bean is exactly one
        // without text.
        val isCustom = content == null
        val number = notification.number
        val hasContentIntent = notification.contentIntent != null
        val isSecret = (notification.visibility == Notification.VISIBILITY_SECRET)

        // collect all data into NotificationBeanData data class
        var data = NotificationBeanData(
            id, packageName, appName, isSecret, title, content ?: "",
            0L, hasContentIntent, key, isCustom, isClearable, false, number,
            null, null, rvData, postTime
        )

        // verify has info
        if (content == null && data.viewSmall == null) {
            // With neither text nor rendered view there is nothing to show; this return exits the
            // whole function, so compression is skipped too.
            kotlin.io.print("bean=> ${data.title}")
            return null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !data.isCustom && content != null) {
            // extract icon with OS and verify has content
            val iconBig = notification.getLargeIcon()
                ?.loadDrawable(context)?.drawableToByteArr()
            // Icons are loaded only for text beans on API M or above; a drawable that fails to
            // convert leaves that icon null instead of failing the bean.
            val iconSmall = notification.smallIcon
                ?.loadDrawable(context)?.drawableToByteArr()

            data = data.copy(
                content = content,
                postTime = postTime,
                largeIcon = iconBig,
                appIcon = iconSmall
            )
        }
        // Compression uses adjustForSizeLimit's default limit of 300 KB.
        if (compress) {
            data.adjustForSizeLimit()
        } else {
            data
        }
    } catch (e: Exception) {
        // Any exception also yields null, so callers cannot tell a failure from a notification
        // with no usable data.
        e.printStackTrace()
        null
    }
}

//------------------------------------------------------------------------------------------
// SIZE CALCULATORS
//------------------------------------------------------------------------------------------
fun Parcelable.calculateParcelableSize(): Int {
    // Size is the number of bytes written into a fresh Parcel. It is read before recycle hands the
    // parcel back to the pool.
    val parcel = Parcel.obtain()
    writeToParcel(parcel, 0)
    val size = parcel.dataSize()
    parcel.recycle()
    return size
}

//------------------------------------------------------------------------------------------
// Convert Drawable to ByteArray
//------------------------------------------------------------------------------------------
fun Drawable.drawableToByteArr(): ByteArray? {
    return try {
        // A BitmapDrawable's own bitmap is reused. Any other drawable is painted at its intrinsic
        // size; a width or height of zero or less makes createBitmap throw, and the catch returns
        // null.
        val bitmap = if (this is BitmapDrawable) {
            bitmap
        } else {
            val bmp = Bitmap.createBitmap(
                intrinsicWidth,
                intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bmp)
            // Bounds must be set before draw, or the drawable paints into its default empty
            // bounds.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            bmp
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        byteArrayOutputStream.toByteArray()
    } catch (e: Exception) {
        null
    }
}

private suspend fun Notification.toRVByArray(context: Context, appName: String, title: String): ByteArray? =
    try {
        // RemoteViews are inflated and drawn on the main thread; only the PNG encoding moves to
        // IO.
        withContext(Dispatchers.Main) {
            // extract remoteView and check not null
            val remoteViews = contentView ?: bigContentView ?: headsUpContentView ?: return@withContext null
            // extract bitmap and check not null
            val bitmap = remoteViews.renderRemoteViews(context, appName, title) ?: return@withContext null
            // Convert Bitmap to ByteArray off the UI thread
            withContext(Dispatchers.IO) {
                ByteArrayOutputStream().use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.toByteArray()
                }
            }
        }
    } catch (e: Exception) {
        null
    }


fun RemoteViews.renderRemoteViews(context: Context, appName: String, title: String): Bitmap? {
    return try {
        // The layout is inflated without a parent and measured at exactly the display width with
        // an unconstrained height. On a 1080-pixel-wide screen the bitmap is 1080 pixels wide and
        // as tall as the content measures.
        val view = apply(context, null)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            context.resources.displayMetrics.widthPixels,
            View.MeasureSpec.EXACTLY
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // Recolouring happens after layout and before drawing, so the changes appear in the
        // bitmap.
        traceView(view, appName, title)
        val w = view.measuredWidth
        val h = view.measuredHeight
        // A measured height of 0 makes createBitmap throw, and the catch then returns null.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        bitmap
    } catch (ignore: Exception) {
        null
    }
}

private fun traceView(v: View, appName: String, title: String) {
    // ImageButton is matched before ImageView because it is a subclass, so buttons get the
    // highlight even when their id is the icon id.
    when (v) {
        is ViewGroup -> for (i in 0 until v.childCount) {
            traceView(v.getChildAt(i), appName, title)
        }
        is ImageButton -> {
            // The colour is grey with alpha 0x80, i.e. half transparent.
            v.setBackgroundColor(0x80898989.toInt()) // change to highlight button
        }
        is TextView -> {
            // This if governs only the next line: hiding applies on API 29 through 31, while the
            // black text colour applies on every version. INVISIBLE keeps the hidden view's space
            // in the layout.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.S)
                if (isAppName(v.text.toString(), appName, title)) v.visibility = View.INVISIBLE // hide app-name text view
            v.setTextColor(Color.BLACK) // change text color
        }
        is ImageView -> {
            // The view with the platform icon id keeps its background.
            if (v.id != android.R.id.icon) v.setBackgroundColor(0x80898989.toInt()) // change to highlight image
        }
    }
}

fun isAppName(text: String, appName: String, title: String): Boolean {
    // With appName "Mail" and title "Mail" this is false, so text that also serves as the title is
    // never hidden.
    return text == appName && appName != title
}

/**
 * Bytes that fail to decode come back unchanged. The default JPEG output drops transparency, and
 * quality runs from 0 to 100.
 */
fun reduceImageQuality(imageBytes: ByteArray, quality: Int, jpeg: Boolean = true): ByteArray {
    val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        ?: return imageBytes
    return ByteArrayOutputStream().also {
        original.compress(if(jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG , quality, it) }.toByteArray()
}

/**
 * Sizes use integer KB, so 300 KB covers every size from 307200 to 308223 bytes. Below the limit
 * the bean returns untouched. A size exactly equal to the limit passes every later check, since
 * they all test "greater than", and returns unchanged after the log.
 */
fun NotificationBeanData.adjustForSizeLimit(limitKB: Int = 300): NotificationBeanData {
    val maxSizeInKB = limitKB
    fun sizeInKB(data: NotificationBeanData) = data.calculateParcelableSize() / 1024

    var current = this

    // 1. Remove largeIcon if over limit
    if (sizeInKB(current) < maxSizeInKB) return this
    if (sizeInKB(current) > maxSizeInKB && largeIcon != null) {
        current = current.copy(largeIcon = null)
    }

    // 2. Resize and compress viewSmall if still over limit
    if (sizeInKB(current) > maxSizeInKB && current.viewSmall != null) {
        // Each pass recompresses the previous output, so the loss adds up across qualities 70, 40
        // and 20 before the view is dropped.
        current = current.copy(viewSmall = reduceImageQuality(current.viewSmall!!, 70))

        if (sizeInKB(current) > maxSizeInKB)
            current = current.copy(viewSmall = reduceImageQuality(current.viewSmall!!, 40))

        if (sizeInKB(current) > maxSizeInKB)
            current = current.copy(viewSmall = reduceImageQuality(current.viewSmall!!, 20))

        if (sizeInKB(current) > maxSizeInKB)
            current = current.copy(viewSmall = null)
    }

    // 3. Nullify small icon if still too big
    if (sizeInKB(current) > maxSizeInKB && current.appIcon != null) {
        // The app icon goes last, and the result may still exceed the limit.
        current = current.copy(appIcon = null)
    }

    Log.d("SizeCheck=> Optimized", "${current.title}:: \t\tParcelable size = ${sizeInKB(current)} KB")
    return current
}

fun <T> chunkListBySize(
    list: List<T>,
    maxChunkKB: Int,
    parcelizer: (List<T>) -> Int  // calculates Parcel size for a list
): List<List<T>> {
    // The whole growing chunk is re-measured after every item, so the work grows with the square
    // of the chunk length. Example: with a 100 KB limit and items of about 60 KB and 50 KB, adding
    // the second gives 110, so [first] is closed and [second] starts a new chunk.
    val result = mutableListOf<List<T>>()
    var currentChunk = mutableListOf<T>()
    var currentSize = 0

    for (item in list) {
        currentChunk.add(item)
        currentSize = parcelizer(currentChunk) / 1024 // KB

        if (currentSize > maxChunkKB) {
            // revert last item and close current chunk
            val last = currentChunk.removeAt(currentChunk.lastIndex)
            // An item over the limit on its own still ends up alone in its own chunk, because an
            // empty chunk is never emitted. An empty input list gives an empty result.
            if (currentChunk.isNotEmpty()) {
                result.add(currentChunk.toList())
            }
            // start new chunk with last added item
            currentChunk = mutableListOf(last)
        }
    }

    if (currentChunk.isNotEmpty()) {
        // The last chunk is stored as the mutable list itself rather than a copy.
        result.add(currentChunk)
    }

    return result
}
