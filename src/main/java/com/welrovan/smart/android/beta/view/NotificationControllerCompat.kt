/*
 * Runs the lock-screen notification area for a service. It fills the inherited container with
 * either a standalone music player or a scrolling list of grouped notifications, and initList and
 * initMusic each clear the other mode's state. The posted, removed and full-refresh callbacks edit
 * the companion notificationMap, which is keyed by package and app name. updateUI then rebuilds
 * the flat list on the main thread and submits it to the adapter. The colour hooks rewrite the
 * adapter's static colours, and while the control panel is open, swipes, drags and touches on the
 * list are blocked.
 */
package com.welrovan.smart.android.beta.view

import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.beta.screenlock.ILockerService
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.locker.ScreenLock
import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData
import com.welrovan.smart.android.beta.screenlock.ui.LockNotificationAdapter
import com.welrovan.smart.android.beta.screenlock.ui.LockPackageUserKey
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.utils.Tool
import com.welrovan.smart.android.beta.widget.R

class NotificationControllerCompat(context: Service) :
    BaseNotificationController(context) {
    private val packageManager: PackageManager = context.getPackageManager()
    /**
     * Non-null only in list mode. onNotificationPosted, onNotificationRemoved and updateUI do
     * nothing while it is null, so music mode ignores incremental updates.
     */
    private var adapter: LockNotificationAdapter? = null
    private var listRecyclerView: RecyclerView? = null
    /**
     * Looked up from root in initList. It is hidden whenever a mode is built, faded and disabled
     * by the scroll listener, and shown by updateUI only when some notification can be cancelled.
     */
    private var clearNotification: View? = null
    /**
     * Set by initMusic and cleared by reset and initList. While it is non-null, initMusic returns
     * it unchanged and bindMusicPlayer has something to style.
     */
    private var musicParent: ViewGroup? = null
    /**
     * Taken from the holder service when it is an ILockerService. It is passed to
     * buildNotificationList, so the music entry can appear in the list.
     */
    private var musicOverlay: MusicOverlay? = null

    /**
     * Sets fixed black and white on the adapter's shared static colours. The full
     * notifyDataSetChanged after the submit commits rebinds every row, so rows whose data did not
     * change still pick up the new colours. With no adapter, only the music player is restyled.
     */
    override fun onAmoledUI() {
        LockNotificationAdapter.backgroundColor = Color.BLACK
        LockNotificationAdapter.textColor = Color.WHITE
        val adapter = this.adapter
        if (adapter != null) {
            adapter.submitList(LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)) {
                adapter.notifyDataSetChanged()
            }
        } else {
            bindMusicPlayer()
        }
    }

    /**
     * Scrolls only when the layout manager reports at least one item, so an empty or unbound list
     * is left untouched.
     */
    override fun resetScroll() {
        if (this.listRecyclerView != null && this.listRecyclerView!!.layoutManager != null && this.listRecyclerView!!.layoutManager!!.itemCount > 0) {
            this.listRecyclerView!!.scrollToPosition(0)
        }
    }

    /**
     * Copies the inherited backgroundColor and textColor after super.onColorUI() has run, then
     * repaints exactly as onAmoledUI does.
     */
    override fun onColorUI() {
        super.onColorUI()
        LockNotificationAdapter.backgroundColor = backgroundColor
        LockNotificationAdapter.textColor = textColor
        val adapter = this.adapter
        if (adapter != null) {
            adapter.submitList(LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)) {
                adapter.notifyDataSetChanged()
            }
        } else {
            bindMusicPlayer()
        }
    }

    /**
     * Attaches the clock-collapsing scroll effect. Inside post the clock has been laid out, so its
     * height is real. For example, a 300 px clock at 3x density gives maxScroll 300 and topPadding
     * 300 + 150 = 450.
     */
    private fun setup(recyclerView: RecyclerView, root: View, headerLayout: MotionLayout?) {
        val clockContainer: View = root.findViewById(R.id.clock_container)

        clockContainer.post {
            val clockHeight: Int = clockContainer.height
            // The floor of 1 keeps the ratio raw / maxScroll finite if the clock has zero height.
            val maxScroll: Float = clockHeight.toFloat().coerceAtLeast(1f)
            val topPadding: Int = clockHeight + Tool.dp2px(50, recyclerView.context)
            recyclerView.addItemDecoration(TopSpacingDecoration(topPadding))
            val manager = recyclerView.layoutManager as LinearLayoutManager
            // Fades, shrinks and lifts the clock as the list scrolls over it
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Once the first item has scrolled out of view, topPadding is added to the
                    // offset. For example, an offset of 200 becomes 650 with the 450 padding,
                    // which is past maxScroll and forces the fully hidden branch.
                    val extra: Int =
                        if (manager.findFirstVisibleItemPosition() > 0) topPadding else 0
                    val raw = recyclerView.computeVerticalScrollOffset().toFloat() + extra

                    // The clock is only partly collapsed in this branch. At raw 120 with maxScroll
                    // 300 the ratio is 0.4, so the header progress is 0.4 and the clock and clear
                    // button alpha is 0.6.
                    if (raw <= maxScroll) {
                        if (musicOverlay != null && musicOverlay!!.isMusicActive() && raw <= maxScroll) {
                            headerLayout?.setProgress(raw / maxScroll)
                        }

                        // The clear button stays tappable only while less than half faded. A ratio
                        // of 0.4 keeps it enabled, and 0.5 or more disables it.
                        clearNotification?.setEnabled(raw / maxScroll < 0.5f)
                        // The clock moves up at half the scroll speed, capped at maxScroll. raw
                        // 120 gives a translation of -60.
                        val translation: Float = -(raw * 0.5f).coerceAtMost(maxScroll)
                        clockContainer.setAlpha(1 - (raw / maxScroll).coerceIn(0f, 1f))
                        clearNotification?.setAlpha(1 - (raw / maxScroll).coerceIn(0f, 1f))

                        val finalRaw = raw
                        // Scale and translation are applied in a later main-thread pass, while
                        // alpha and the enabled state above change immediately.
                        clockContainer.post {
                            // Scale is 1 minus half the ratio. raw 0 gives 1.0, raw 120 gives 0.8,
                            // and raw 300 gives 0.5.
                            val scale: Float = 0.5f + (0.5f - (finalRaw / maxScroll) / 2f)
                            clockContainer.setScaleX(scale)
                            clockContainer.setScaleY(scale)
                            clockContainer.setTranslationY(translation)
                            clearNotification?.setTranslationY(translation)
                        }
                    } else {
                        // Past maxScroll the clock and clear button are hidden and disabled. Scale
                        // and translation keep whatever was last posted.
                        if (musicOverlay != null && musicOverlay!!.isMusicActive()) {
                            headerLayout?.setProgress(1f)
                        }

                        clockContainer.setAlpha(0f)
                        clearNotification?.setAlpha(0f)
                        clearNotification?.setEnabled(false)
                    }
                }
            })
        }
    }

    /**
     * Restyles the music player views from the adapter's static colours. Title and play button use
     * the full text colour; secondary texts and buttons use the same colour with alpha 200.
     * Returns at once outside music mode.
     */
    private fun bindMusicPlayer() {
        if (musicParent == null) return

        val trackTitle = musicParent!!.findViewById<TextView?>(R.id.track_title)
        trackTitle?.setTextColor(LockNotificationAdapter.textColor)
        val artistName = musicParent!!.findViewById<TextView?>(R.id.artist_name)
        artistName?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))
        val timeStart = musicParent!!.findViewById<TextView?>(R.id.time_start)
        timeStart?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))
        val timeEnd = musicParent!!.findViewById<TextView?>(R.id.time_end)
        timeEnd?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))
        val notiAppname = musicParent!!.findViewById<TextView?>(R.id.noti_appname)
        notiAppname?.setTextColor(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200))

        val playPauseButton = musicParent!!.findViewById<ImageButton?>(R.id.play_pause_button)
        playPauseButton?.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_ATOP)
        val prevButton = musicParent!!.findViewById<ImageButton?>(R.id.prev_button)
        prevButton?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200), PorterDuff.Mode.SRC_ATOP)
        val nextButton = musicParent!!.findViewById<ImageButton?>(R.id.next_button)
        nextButton?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200), PorterDuff.Mode.SRC_ATOP)
        val infoButton = musicParent!!.findViewById<ImageButton?>(R.id.toggle)
        infoButton?.setColorFilter(LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200), PorterDuff.Mode.SRC_ATOP)

        val seekBar = musicParent!!.findViewById<SeekBar?>(R.id.seek_bar)
        if (seekBar != null) {
            // SRC_IN tints only the drawn pixels of the progress track and thumb, so their shapes
            // are kept.
            seekBar.progressDrawable.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_IN)
            seekBar.getThumb().setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_IN)
        }

        // The background is only replaced when the resource is a GradientDrawable. It is filled
        // with the background colour at alpha 150 of 255.
        val drawable: Drawable =
            musicParent!!.getContext().getResources()
                .getDrawable(com.welrovan.smart.android.beta.R.drawable.bg_lock_noty_music)
        if (drawable is GradientDrawable) {
            drawable.setColor(LockNotificationAdapter.backgroundColor)
            drawable.setAlpha(150)
            musicParent!!.setBackground(drawable)
        }
    }

    /**
     * Switches to music mode. A second call while musicParent is set returns the existing view
     * without rebuilding it. Otherwise the container is cleared, the music layout is added, and
     * the list adapter is dropped.
     */
    override fun initMusic(lock: ScreenLock?, root: View): View {
        if (musicParent != null) {
            println("returning since there is musicParent is Not null")
            return musicParent!!
        }
        container.removeAllViews()
        val musicLayout = LayoutInflater.from(root.context)
            .inflate(R.layout.layout_music_noty, this.container, false) as ViewGroup

        this.container.addView(musicLayout)
        val clockContainer: View = root.findViewById(R.id.clock_container)

        // After the clock is measured, the container is padded so the player sits below it. For
        // example, a 300 px clock at 3x density gives a top of 300 + 300 = 600 and sides of 24.
        clockContainer.post {
            val clockHeight: Int = clockContainer.height
            val hpad: Int = Tool.dp2px(8, root.getContext())
            val top: Int = clockHeight + Tool.dp2px(100, root.getContext())
            this@NotificationControllerCompat.container.setPadding(hpad, top, hpad, 0)
        }
        if (clearNotification != null) clearNotification!!.setVisibility(View.INVISIBLE)
        // With the adapter null, notification callbacks stop updating the UI until initList builds
        // a list again.
        adapter = null
        musicParent = musicLayout

        // Registering with the music overlay and wiring the header toggle both need the holder
        // service to be an ILockerService. Otherwise the player is shown without them.
        if (mHolderService is ILockerService) {
            val headerLayout = musicParent!!.findViewById<MotionLayout?>(R.id.music_header)
            musicOverlay = (mHolderService as ILockerService).musicOverlay
            if (musicOverlay != null) {
                musicOverlay!!.addOverlay(musicLayout)
            }
            if (musicParent != null) {
                val infoDropdown = musicParent!!.findViewById<ImageButton?>(R.id.toggle)
                if (infoDropdown != null) {
                    infoDropdown.visibility = View.VISIBLE
                    // Each tap flips the header MotionLayout between its start and end states. The
                    // arrow points down after expanding and up after collapsing.
                    infoDropdown.setOnClickListener { view: View? ->
                        if (headerLayout!!.getCurrentState() == headerLayout.getStartState()) {
                            infoDropdown.setImageResource(R.drawable.arrow_down)
                            headerLayout.transitionToEnd()
                        } else {
                            headerLayout.transitionToStart()
                            infoDropdown.setImageResource(R.drawable.arrow_up)
                        }
                    }
                }
            }
        }

        return musicLayout
    }

    /**
     * Clearing musicParent makes the next initMusic rebuild the player instead of returning the
     * old view.
     */
    override fun reset() {
        super.reset()
        this.musicParent = null
        if (container != null) {
            container!!.removeAllViews()
        }
    }

    /**
     * Switches to list mode. If a list is already bound and the container has a child, that child
     * is returned as is. Otherwise any old adapter is released and a new list, header and adapter
     * are built.
     */
    override fun initList(lock: ScreenLock, root: View): View {
        if (adapter != null && container != null && container!!.childCount > 0) {
            println("returning since there is no")
            return container!!.getChildAt(0)
        }

        container.removeAllViews()
        container.setPadding(0, 0, 0, 0)

        // Empties and cleans up the previous adapter and detaches it from the old RecyclerView
        // before it is replaced.
        if (adapter != null) {
            adapter!!.submitList(emptyList())
            musicOverlay = null
            adapter!!.cleanup()
            listRecyclerView?.removeAllViews()
            listRecyclerView?.setAdapter(null)
        }
        adapter = null
        val listLayout: View = LayoutInflater.from(root.context)
            .inflate(com.welrovan.smart.android.beta.R.layout.layout_notification_compat, this.container, false)

        this.container.addView(listLayout)
        clearNotification = root.findViewById(R.id.im_clear_all_notification)

        if (clearNotification != null) clearNotification!!.setVisibility(View.INVISIBLE)

        val recyclerView = listLayout.findViewById<RecyclerView>(com.welrovan.smart.android.beta.R.id.recycler_lock_notifications)

        // A separate music card is inflated to serve as the list header given to the adapter. Its
        // MotionLayout is what the scroll listener in setup drives.
        val musicContainer = LayoutInflater.from(root.context)
            .inflate(R.layout.layout_music_noty, recyclerView, false)

        val headerLayout = musicContainer.findViewById<MotionLayout?>(R.id.music_header)
        setup(recyclerView, root, headerLayout)

        // On a tap, an item with a pending intent is recorded on the lock. It passes its key only
        // when it can be dismissed, otherwise null. Every tap then asks the view controller to
        // open the lock.
        adapter = LockNotificationAdapter(true, musicContainer, { notificationItem: NotificationBeanData ->
            if (notificationItem.pIntent) {
                lock.setNotificationClick(if (notificationItem.canDismiss()) notificationItem.mKey else null, null)
            }
            this.lsViewController.openLock(lock)
        })

        if (mHolderService is ILockerService) {
            musicOverlay = (mHolderService as ILockerService).musicOverlay
            // musicParent is cleared so bindMusicPlayer does nothing in list mode, and the overlay
            // now drives the header card.
            musicParent = null
            if (musicOverlay != null) {
                musicOverlay!!.addOverlay(musicContainer as ViewGroup)
            }
        }

        recyclerView.adapter = adapter
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // While the control panel is open, every touch is intercepted, so rows receive no taps or
        // swipes.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return lsViewController.isControlPanelOpen
            }
        })

        listRecyclerView = recyclerView

        if (clearNotification != null) {
            clearNotification!!.setOnClickListener { v: View? ->
                try {
                    println("Here its enabled")
                    requestClearAllNotification()
                } catch (e: Exception) {
                }
            }
        }
        // The inherited loading timestamp is zeroed before asking for a full reload, which should
        // arrive through onNotificationFullRefresh.
        lastLoadingTimeMS = 0
        pullRefreshAllNotification()

        return listLayout
    }

    /**
     * Tears everything down. It empties the shared map and the adapter list, clears musicParent
     * and the container through reset, and drops the overlay. Any adapter is then cleaned up and
     * dropped.
     */
    override fun unregister() {
        notificationMap.clear()
        if (adapter != null) {
            adapter!!.submitList(emptyList())
        }
        reset()
        musicOverlay = null
        if (listRecyclerView != null) {
            listRecyclerView!!.removeAllViews()
        }
        if (adapter == null) return
        if (adapter != null) {
            adapter!!.cleanup()
        }
        if (adapter != null && adapter!!.getItemCount() > 0 && listRecyclerView != null) {
            listRecyclerView!!.setAdapter(null)
        }
        adapter = null
    }

    /**
     * Allows only a left swipe. Each row's swipe direction is decided per holder in getSwipeDirs.
     */
    private val itemTouchHelper: ItemTouchHelper =
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Only notification rows that can be dismissed may be swiped, and only while the
            // control panel is closed. Other holders, such as the music header, get 0, which
            // disables the swipe.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                if (lsViewController.isControlPanelOpen) {
                    return 0
                } else if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                    if (viewHolder.canDismiss()) {
                        return ItemTouchHelper.LEFT
                    }
                }
                return 0
            }

            // Returns false while the panel is open, returns canDismiss() for notification rows,
            // and returns true for any other holder.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (lsViewController.isControlPanelOpen) {
                    return false
                }

                if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                    return viewHolder.canDismiss()
                }

                return true
            }

            // A successful clearNotification removes the row and triggers a refresh. A false
            // result or an exception calls notifyItemChanged instead, which redraws the swiped row
            // in place.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (lsViewController.isControlPanelOpen) {
                    return
                }

                if (adapter == null) {
                    Log.e("TAG", "Adapter is NULL")
                    return
                }

                if (viewHolder is LockNotificationAdapter.NotificationViewHolder) {
                    val notificationItem = viewHolder.notificationItem
                    if (notificationItem != null) {
                        try {
                            if (clearNotification(notificationItem.mKey)) {
                                adapter!!.notifyItemRemoved(viewHolder.getBindingAdapterPosition())
                                pullRefreshAllNotification()
                            } else {
                                adapter!!.notifyItemChanged(viewHolder.getBindingAdapterPosition())
                            }
                        } catch (_: Exception) {
                            adapter!!.notifyItemChanged(viewHolder.getBindingAdapterPosition())
                        }
                    }
                }
            }
        })

    /**
     * Groups notifications by package name and app name, so notifications from the same app share
     * one list.
     */
    private fun getLockKey(data: NotificationBeanData): LockPackageUserKey {
        return LockPackageUserKey(data.packageName, data.appName)
    }

    /**
     * Adds a posted notification to its group, unless it is blacklisted or its key is already
     * there. For a duplicate mKey the cached entry is kept and the method returns without
     * refreshing the UI.
     */
    override fun onNotificationPosted(notification: NotificationBeanData) {
        if (adapter == null) {
            return
        }

        val lockKey = getLockKey(notification)
        val list = notificationMap.getOrPut(lockKey) {
            ArrayList()
        }

        // Only BlackListType.NONE is shown. Any other type returns before updateUI.
        when (isBlackLock(notification)) {
            BlackListType.NONE -> {
                logMessage("onNotificationPosted=> ${notification.packageName}: ${list.size}")
                if (list.isNotEmpty()) {
                    for (cachedNotification in list) {
                        if (cachedNotification.mKey == notification.mKey) {
                            notificationMap[lockKey] = list
                            return
                        }
                    }
                    list.add(notification)
                    notificationMap[lockKey] = list
                } else {
                    list.add(notification)
                    notificationMap[lockKey] = list
                }
            }

            else -> return
        }
        updateUI()
    }

    /**
     * Removes the cached entry whose mKey matches, falling back to the given object itself. A
     * group that becomes empty is dropped from the map. A miss is only logged, and the UI is
     * refreshed either way.
     */
    override fun onNotificationRemoved(notification: NotificationBeanData) {
        if (adapter == null) {
            return
        }

        val lockKey = getLockKey(notification)
        val size = notificationMap[lockKey]?.size ?: 0
        logMessage("onNotificationRemoved=> ${notification.packageName}: $size")

        notificationMap[lockKey]?.let { list ->
            val toRemove = list.find { it.mKey == notification.mKey } ?: notification
            if (list.remove(toRemove)) {
                if (list.isEmpty()) {
                    notificationMap.remove(lockKey)
                } else {
                    notificationMap[lockKey] = list
                }
            } else {
                logMessage("Notification not found to remove=> ${lockKey.packageName}: ${toRemove.mKey}")
            }
        }

        updateUI()
    }

    /**
     * Rebuilds the map from scratch from the active set, skipping blacklisted items. Unlike
     * onNotificationPosted, it neither checks for a bound adapter nor removes duplicate keys.
     */
    override fun onNotificationFullRefresh(activeNotifications: List<NotificationBeanData>) {
        notificationMap.clear()
        activeNotifications.forEach { notification: NotificationBeanData ->
            if (isBlackLock(notification) == BlackListType.NONE) {
                val lockKey = getLockKey(notification)
                val list = notificationMap.getOrPut(lockKey) {
                    ArrayList()
                }

                list.add(notification)
                notificationMap[lockKey] = list
            }
        }

        logMessage("notificationMap=> " + notificationMap.values.map { group -> group.map { it.mKey } })
        updateUI()
    }

    /**
     * Posts a rebuild of the flat list to the main thread. The lock only covers the posting, not
     * the later run. The adapter is checked again inside the runnable because it may be cleared
     * before the runnable executes.
     */
    private fun updateUI() {
        if (adapter == null) {
            return
        }

        synchronized(this@NotificationControllerCompat) {
            AppExecutors.executeOnMainThread(Runnable {
                val finalList = LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)
                // An empty list hides the whole container. Otherwise the container is shown, and
                // the clear-all button appears only when the adapter reports a cancellable
                // notification.
                if (finalList.isEmpty()) {
                    if (clearNotification != null) clearNotification!!.setVisibility(View.INVISIBLE)
                    container.visibility = View.INVISIBLE
                } else {
                    container.visibility = View.VISIBLE

                    if (clearNotification != null) {
                        clearNotification!!.setVisibility(
                            if (LockNotificationAdapter.hasCancelableNotifications()) View.VISIBLE else View.INVISIBLE
                        )
                    }
                }

                if (adapter != null) {
                    adapter!!.submitList(finalList) {
                        if (listRecyclerView != null) {
                            listRecyclerView!!.postInvalidate()
                        }
                    }
                } else {
                    logMessage("NULL Adapter=> " + notificationMap.size + " " + container.visibility)
                }
            })
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object. LinkedHashMap keeps the groups in
         * the order they were first added, which is the order buildNotificationList receives them
         * in.
         */
        val notificationMap: MutableMap<LockPackageUserKey, MutableList<NotificationBeanData>> = LinkedHashMap()

        @JvmStatic
        private fun logMessage(message: String) {
            Log.d("Notifica...compat", message)
        }
    }
}
