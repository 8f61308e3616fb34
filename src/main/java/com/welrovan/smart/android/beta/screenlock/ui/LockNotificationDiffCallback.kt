package com.welrovan.smart.android.beta.screenlock.ui

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are the same item when they stand for the same banner, app header or notification key;
 * their contents match when everything shown on them is equal.
 */
class LockNotificationDiffCallback(
    private val oldList: List<LockNotificationListItem>,
    private val newList: List<LockNotificationListItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return when {
            old is LockNotificationListItem.MusicPlayer && new is LockNotificationListItem.MusicPlayer -> true
            old is LockNotificationListItem.Header && new is LockNotificationListItem.Header -> old.userKey == new.userKey
            old is LockNotificationListItem.Notification && new is LockNotificationListItem.Notification ->
                old.notification.mKey == new.notification.mKey
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        if (old is LockNotificationListItem.Notification && new is LockNotificationListItem.Notification) {
            // The bean's equals only compares ids, so the shown fields are compared here.
            val a = old.notification
            val b = new.notification
            return old.isLast == new.isLast && a.title == b.title && a.content == b.content &&
                    a.postTime == b.postTime && a.isSensitive == b.isSensitive &&
                    a.largeIcon.contentEquals(b.largeIcon) && a.viewSmall.contentEquals(b.viewSmall)
        }
        return old == new
    }
}
