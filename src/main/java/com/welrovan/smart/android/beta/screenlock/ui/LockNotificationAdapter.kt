/*
 * Builds and shows the lock-screen notification list in a RecyclerView: an optional music-player
 * banner at the top, then a header row for each app group followed by that group's notification
 * rows. buildNotificationList turns a map of groups into one flat, time-sorted item list.
 * submitList diffs that list against the current one and dispatches the changes. getItemViewType
 * and onCreateViewHolder map each item kind to one of three holders. The music banner wraps a
 * single externally supplied view in one cached, non-recyclable holder. Colors come from the
 * shared companion fields backgroundColor and textColor, which are read each time a row is bound.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.common.dip2px
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.view.NotificationControllerCompat
import com.welrovan.smart.android.beta.widget.R as WidgetR

/**
 * dark selects the dark layouts and fallback backgrounds. musicPlayerView is the one view used for
 * the banner. itemCallback receives the notification whose row was tapped.
 */
class LockNotificationAdapter(
    private val dark: Boolean,
    private val musicPlayerView: View,
    private val itemCallback: (NotificationBeanData) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced as a whole by submitList, and getItem and getItemCount index into it, so the
     * adapter always reports the list it last dispatched.
     */
    private var items: List<LockNotificationListItem> = emptyList()
    /**
     * Returned by onCreateViewHolder for the banner type instead of wrapping musicPlayerView
     * again, because a view can have only one parent.
     */
    private var musicPlayerViewHolder: LockNotificationAdapter.TopBannerViewHolder? = null

    companion object {
        /**
         * These ids are produced by getItemViewType and matched in onCreateViewHolder, where any
         * value other than 0 or 1 creates a notification holder.
         */
        private const val VIEW_TYPE_TOP_BANNER = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_NOTIFICATION = 2

        /**
         * Both colors are copied from BaseNotificationController once, when the companion is
         * initialised. They stay mutable, and rows already bound keep their old colors until they
         * are bound again.
         */
        var backgroundColor : Int = BaseNotificationController.backgroundColor
        var textColor: Int = BaseNotificationController.textColor
        /**
         * Keeps the RGB channels and replaces the alpha. For example, setAlpha(0xFF112233, 200)
         * gives 0xC8112233, and 200 of 255 is about 78% opacity.
         */
        fun setAlpha(color: Int, alpha: Int): Int {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        }

        /**
         * True as soon as any notification in any list of the map can be dismissed. An empty map
         * or empty lists give false.
         */
        fun hasCancelableNotifications(): Boolean {
            return NotificationControllerCompat.notificationMap.values.any { items ->
                items.any { it.canDismiss() }
            }
        }

        /**
         * Builds under the companion's lock, so concurrent calls run one after another. If
         * anything throws, the exception is swallowed and the items collected so far are returned.
         */
        fun buildNotificationList(
            musicOverlay: MusicOverlay?,
            map: Map<LockPackageUserKey, List<NotificationBeanData>>
        ): List<LockNotificationListItem> {
            val newItems = mutableListOf<LockNotificationListItem>()

            synchronized(this) {
                try {
                    // Add music player if active
                    if (musicOverlay?.isMusicActive() == true) {
                        // The music item is added only when an overlay exists and reports active
                        // music, and it always comes first, at index 0.
                        newItems.add(LockNotificationListItem.MusicPlayer(musicOverlay))
                    }

                    // Sort groups by most recent notification time, skipping empty groups
                    val sortedGroups = map.mapNotNull { (key, notifications) ->
                        notifications.distinctBy { it.mKey }.takeIf { it.isNotEmpty() }?.let { unique ->
                            Triple(key, unique, unique.maxOfOrNull { it.postTime } ?: 0L)
                        }
                    }
                        .sortedWith { a, b ->
                            // Sort by time descending (newest first)
                            when {
                                // Duplicates within a group are dropped by mKey, keeping the first
                                // occurrence, and groups left empty are skipped. The comparator
                                // puts a zero max time after every non-zero time and sorts the
                                // rest newest first. For example, groups with max times 500, 0 and
                                // 900 come out as 900, 500, 0, and equal times keep their map
                                // order because sortedWith is stable.
                                a.third == b.third -> 0
                                a.third == 0L -> 1  // Put 0 times last
                                b.third == 0L -> -1 // Put 0 times last
                                else -> b.third.compareTo(a.third) // Descending order
                            }
                        }

                    // Each group becomes its header followed by its notifications, and only the
                    // final notification gets isLast. A group of three yields Header, N(false),
                    // N(false), N(true), which lets the holder draw the group's closing bubble.
                    sortedGroups.forEach { (userKey, notifications, maxTime) ->
                        // Add header
                        newItems.add(
                            LockNotificationListItem.Header(
                                userKey,
                                userKey.appName,
                                maxTime
                            )
                        )

                        // Add notifications for this group
                        notifications.forEachIndexed { index, notification ->
                            newItems.add(
                                LockNotificationListItem.Notification(
                                    userKey,
                                    notification,
                                    index == notifications.lastIndex
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Silent error handling
                }
            }
            // Returned after the lock is released. The list is partial if an exception occurred
            // partway through.
            return newItems
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TOP_BANNER -> {
                // musicPlayerView is first detached from any current parent, since adding a view
                // that already has a parent throws IllegalStateException.
                musicPlayerViewHolder ?: run {
                    // Ensure the view isn't attached to another parent
                    musicPlayerView.parent?.let { parent ->
                        if (parent is ViewGroup) {
                            parent.removeView(musicPlayerView)
                        }
                    }
                    // Double-check the view is properly detached
                    if (musicPlayerView.parent is ViewGroup) {
                        (musicPlayerView.parent as ViewGroup).removeView(musicPlayerView)
                    }
                    
                    TopBannerViewHolder(musicPlayerView).apply {
                        // Marked non-recyclable so this one holder is never put in the pool and
                        // reused for another position. It is then cached for later creations of
                        // the banner type.
                        setIsRecyclable(false)
                        musicPlayerViewHolder = this
                    }
                }
            }

            VIEW_TYPE_HEADER -> {
                // The inflated view is not attached to parent here; RecyclerView attaches it
                // itself.
                val view = LayoutInflater.from(parent.context).inflate(
                    if (dark) R.layout.lock_notification_header_dark else R.layout.lock_notification_header,
                    parent,
                    false
                )
                HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    if (dark) R.layout.lock_notification_item_dark else R.layout.lock_notification_item,
                    parent,
                    false
                )
                NotificationViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The casts hold because getItemViewType derives the holder type from the same item at
        // this position.
        when (val item = getItem(position)) {
            is LockNotificationListItem.MusicPlayer -> {
                (holder as LockNotificationAdapter.TopBannerViewHolder).bind()
            }

            is LockNotificationListItem.Header -> {
                (holder as LockNotificationAdapter.HeaderViewHolder).bind(
                    item.appName,
                    item.time
                )
            }

            is LockNotificationListItem.Notification -> {
                (holder as LockNotificationAdapter.NotificationViewHolder).bind(
                    item.notification,
                    item.isLast,
                    dark
                )
                // Set again on every bind, replacing the earlier listener, so a reused holder
                // reports its current notification rather than an old one.
                holder.itemView.setOnClickListener {
                    itemCallback.invoke(item.notification)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so it compiles only because these three cases cover every
        // LockNotificationListItem.
        return when (getItem(position)) {
            is LockNotificationListItem.MusicPlayer -> VIEW_TYPE_TOP_BANNER
            is LockNotificationListItem.Header -> VIEW_TYPE_HEADER
            is LockNotificationListItem.Notification -> VIEW_TYPE_NOTIFICATION
        }

    }

    /**
     * The order matters: the music flags are read from the old list, the diff is computed from old
     * to new, items is swapped, and only then are updates dispatched and runnable run, so the
     * notify callbacks see the new list.
     */
    fun submitList(newItems: List<LockNotificationListItem>, runnable: Runnable? = null) {
        // Determine flags
        val hadMusic = items.any { it is LockNotificationListItem.MusicPlayer }
        val willHaveMusic = newItems.any { it is LockNotificationListItem.MusicPlayer }

        // If music player is being removed, clear cached holder immediately
        if (hadMusic && !willHaveMusic) {
            // Clearing the cache means a later music item creates a fresh holder, which detaches
            // the view again before wrapping it.
            musicPlayerViewHolder = null
        }

        val diffResult = DiffUtil.calculateDiff(
            LockNotificationDiffCallback(items, newItems)
        )
        // A copy, so later changes to the caller's list cannot desynchronise items from what was
        // dispatched.
        items = newItems.toList()
        diffResult.dispatchUpdatesTo(this)
        runnable?.run()
    }

    private fun getItem(position: Int): LockNotificationListItem {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * For the banner holder, only its motion state is reset and the method returns early without
     * calling super. Every other holder gets the default handling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Special handling for the music player
        if (holder is LockNotificationAdapter.TopBannerViewHolder) {
            try {
                // findViewById can return null here, and any exception during the reset is
                // ignored.
                val musicHeader = holder.itemView.findViewById<MotionLayout>(WidgetR.id.music_header)
                musicHeader?.let {
                    // Reset the MotionLayout to its initial state
                    it.setProgress(0f)
                    it.clearAnimation()
                }
            } catch (e: Exception) {
                // Ignore errors during cleanup
            }
            return
        }
        super.onViewRecycled(holder)
    }

    // Method to cleanup cached views
    fun cleanup() {
        // Clear the cached music player view holder
        musicPlayerViewHolder = null
    }

    inner class TopBannerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * The title and play button use full textColor, while secondary text and the prev and next
         * buttons use alpha 200. All lookups are null-safe, so a missing view is skipped.
         */
        fun bind() {
            // Set text color for music player elements
            itemView.findViewById<TextView>(WidgetR.id.track_title)?.setTextColor(
                textColor
            )

            itemView.findViewById<TextView>(WidgetR.id.artist_name)?.setTextColor(
                setAlpha(textColor, 200)
            )

            itemView.findViewById<TextView>(WidgetR.id.time_start)?.setTextColor(
                setAlpha(textColor, 200)
            )

            itemView.findViewById<TextView>(WidgetR.id.time_end)?.setTextColor(
                setAlpha(textColor, 200)
            )

            itemView.findViewById<TextView>(WidgetR.id.noti_appname)?.setTextColor(
                setAlpha(textColor, 200)
            )

            // Set color for buttons
            itemView.findViewById<ImageButton>(WidgetR.id.play_pause_button)?.setColorFilter(
                textColor, android.graphics.PorterDuff.Mode.SRC_ATOP
            )

            itemView.findViewById<ImageButton>(WidgetR.id.prev_button)?.setColorFilter(
                setAlpha(textColor, 200), android.graphics.PorterDuff.Mode.SRC_ATOP
            )

            itemView.findViewById<ImageButton>(WidgetR.id.next_button)?.setColorFilter(
                setAlpha(textColor, 200), android.graphics.PorterDuff.Mode.SRC_ATOP
            )

            // Set SeekBar color
            itemView.findViewById<android.widget.SeekBar>(WidgetR.id.seek_bar)?.apply {
                // SRC_IN tints only the drawn pixels of the seek bar's progress and thumb
                // drawables with textColor.
                progressDrawable.setColorFilter(
                    textColor,
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
                thumb.setColorFilter(
                    textColor, android.graphics.PorterDuff.Mode.SRC_IN
                )
            }

            // The tinted background is applied only when the resource is a GradientDrawable;
            // otherwise the banner keeps its existing background. An alpha of 150 is about 59%
            // opacity.
            val drawable =
                itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_music)
            (drawable as? GradientDrawable)?.let { nativeDrawable ->
                nativeDrawable.setColor(backgroundColor)
                nativeDrawable.alpha = 150
                itemView.background = drawable
            }
        }

    }

    /**
     * The views are looked up once, when the holder is constructed, and reused on every bind.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val appNameHeaderTextView: TextView =
            itemView.findViewById(R.id.appNameHeaderTextView)
        private val appTimeTextView: TextView = itemView.findViewById(R.id.appTimeTextView)

        /**
         * The header always uses the header_dark shape, tinted with backgroundColor at alpha 200.
         * The app name is drawn at alpha 240 and the time at alpha 200.
         */
        fun bind(name: String, time: Long) {
            val drawable =
                itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_header_dark)
            (drawable as? GradientDrawable)?.let { nativeDrawable ->
                nativeDrawable.setColor(backgroundColor)
                nativeDrawable.alpha = 200
                itemView.background = drawable
            }

            appNameHeaderTextView.setTextColor(setAlpha(textColor, 240))
            appTimeTextView.setTextColor(setAlpha(textColor, 200))
            appNameHeaderTextView.text = name
            // A positive time becomes an abbreviated relative span with minute resolution,
            // measured from now. A time of zero or less shows an empty string.
            appTimeTextView.text = if (time > 0) {
                android.text.format.DateUtils.getRelativeTimeSpanString(
                    time,
                    System.currentTimeMillis(),
                    android.text.format.DateUtils.MINUTE_IN_MILLIS,
                    android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
                )
            } else ""
        }
    }

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on every bind, and read by canDismiss.
         */
        var notificationItem: NotificationBeanData? = null
        private val rowLayout: View = itemView.findViewById(R.id.row)
        private val logoImageView: ImageView = itemView.findViewById(R.id.logoImageView)
        private val smallIconImageView: ImageView = itemView.findViewById(R.id.smallIconImageView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val messageTextView: TextView = itemView.findViewById(R.id.messageTextView)
        private val remoteParent: FrameLayout = itemView.findViewById(R.id.remote_view_parent)


        /**
         * Has two modes. A notification with viewSmall shows a bitmap in remoteParent and hides
         * the row; otherwise the row shows icons, title and message. Every branch sets visibility,
         * background and padding, because holders are reused across notifications.
         */
        fun bind(notification: NotificationBeanData, last: Boolean, dark: Boolean) {
            notificationItem = notification
            if (notification.viewSmall != null) {
                remoteParent.visibility = View.VISIBLE
                rowLayout.visibility = View.GONE
                // Clears the image added by a previous bind before a new one may be added.
                remoteParent.removeAllViews()
                if (last) {
                    val drawable =
                        itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_last)
                    // Set style bubble
                    (drawable as? GradientDrawable)?.let { nativeDrawable ->
                        nativeDrawable.setColor(backgroundColor)
                        nativeDrawable.alpha = 150
                        remoteParent.background = drawable
                    } ?: run {
                        remoteParent.setBackgroundResource(
                            if (dark) R.drawable.bg_lock_noty_last_dark else R.drawable.bg_lock_noty_last

                        )
                    }
                    // The last item of a group gets the rounded bubble and 8dp of bottom padding
                    // to separate groups. Other items get a flat translucent color and zero
                    // padding.
                    itemView.setPadding(0, 0, 0, itemView.context.dip2px(8f))
                } else {
                    remoteParent.setBackgroundColor(
                        setAlpha(
                            backgroundColor,
                            150
                        )
                    )
                    itemView.setPadding(0, 0, 0, 0)
                }
                try {
                    // A null bitmap or a thrown exception leaves remoteParent empty, with only the
                    // exception being logged.
                    val rvBitmap = notification.getRVBitmap()
                    if (rvBitmap != null) {
                        val imageView = ImageView(itemView.context)
                        imageView.setImageBitmap(rvBitmap)
                        imageView.adjustViewBounds = true
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        remoteParent.addView(imageView)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                remoteParent.visibility = View.GONE
                rowLayout.visibility = View.VISIBLE
                // Hide the message when notification content is hidden or sensitive
                val messageVisibility =
                    if (LockSetting.getLock().isNotificationHideEnabled || notification.isSensitive) View.GONE else View.VISIBLE

                messageTextView.visibility = messageVisibility


                val bitmap = notification.getLargeIconBitmap()
                val smallBitmap = notification.getAppIconBitmap()

                // With a large icon, it fills the logo view and the app icon appears as a small
                // badge. Without one, the app icon fills the logo view and the badge is hidden.
                if (bitmap != null) {
                    logoImageView.setImageBitmap(bitmap)
                    smallIconImageView.visibility = View.VISIBLE
                    smallIconImageView.setImageBitmap(smallBitmap)
                } else {
                    logoImageView.setImageBitmap(smallBitmap)
                    smallIconImageView.visibility = View.GONE
                }
                titleTextView.text = notification.title
                messageTextView.text = notification.message
                titleTextView.setTextColor(textColor)
                messageTextView.setTextColor(
                    setAlpha(
                        textColor,
                        200
                    )
                )

                // Set background for the last notification in a group
                if (last) {
                    val drawable =
                        itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_last)
                    // Set style bubble
                    (drawable as? GradientDrawable)?.let { nativeDrawable ->
                        nativeDrawable.setColor(backgroundColor)
                        nativeDrawable.alpha = 150
                        rowLayout.background = drawable
                    } ?: run {
                        rowLayout.setBackgroundResource(
                            if (dark) R.drawable.bg_lock_noty_last_dark else R.drawable.bg_lock_noty_last

                        )
                    }
                    itemView.setPadding(0, 0, 0, itemView.context.dip2px(8f))
                } else {
                    rowLayout.setBackgroundColor(
                        setAlpha(
                            backgroundColor, 150
                        )
                    )
                    itemView.setPadding(0, 0, 0, 0)
                }
            }
        }

        /**
         * Returns false when nothing has been bound yet.
         */
        fun canDismiss(): Boolean {
            return notificationItem?.canDismiss() == true
        }
    }
}
