/*
 * Copies the parts of a posted status-bar notification that a lock-screen view needs: its key,
 * display time, title and text, fallback content view, count, icon drawables, tap intent and
 * dismiss flags. The constructor reads everything once from the StatusBarNotification and its
 * extras. After construction, only isSensitive and remoteViews can be reassigned. Callers get the
 * message text through getMessage rather than reading the text field directly.
 */
package com.welrovan.smart.android.beta.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.android.launcher3.Utilities;

public class LockNotificationInfo {

    public final String notificationKey;
    /**
     * Set to notif.when only when EXTRA_SHOW_WHEN is present and true; otherwise it is 0, so 0
     * means no time should be shown.
     */
    public final long postTime;

    public boolean isSensitive;
    public final CharSequence title;
    public final CharSequence text;
    public RemoteViews remoteViews;
    public final int number;

    private Drawable mIconDrawable;
    private Drawable mLargeIconDrawable;

    public final PendingIntent intent;
    public final boolean autoCancel;
    public final boolean dismissable;

    /**
     * An ongoing notification can still be dismissed here if it is auto-cancel, because either
     * flag alone is enough.
     */
    public boolean canDismiss() {
        return autoCancel || dismissable;
    }

    public CharSequence getMessage() { // hide the text of secret notifications
        return isSensitive ? "" : text; }

    public LockNotificationInfo(Context context, StatusBarNotification notification) {
        notificationKey = notification.getKey();

        Notification notif = notification.getNotification();
        postTime = notif.extras.containsKey(Notification.EXTRA_SHOW_WHEN) &&
                notif.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false)
                ? notif.when : 0;

        isSensitive = notification.getNotification().visibility ==
                Notification.VISIBILITY_SECRET;

        title = notif.extras.getCharSequence(Notification.EXTRA_TITLE);
        text = notif.extras.getCharSequence(Notification.EXTRA_TEXT);

        // The custom content view is kept only when there is no usable title, for example a null
        // or "" title; with a real title, remoteViews is null and the title and text are used
        // instead.
        if (title == null || title.toString().isEmpty()) {
            remoteViews = notif.contentView;
        } else {
            remoteViews = null;
        }
        number = notif.number;

        // Below M, both drawables stay null. At most one drawable is ever set: the small icon when
        // there is no large icon or the badge type asks for the small one, otherwise the large
        // icon. Before O, the badge type counts as NONE, so a large icon always wins when present.
        if (Utilities.ATLEAST_M) {
            int iconType = Utilities.ATLEAST_O ? notif.getBadgeIconType() : Notification.BADGE_ICON_NONE;
            final Icon largeIcon = (iconType ==
                    Notification.BADGE_ICON_SMALL) ? null : notif.getLargeIcon();
            if (largeIcon == null) {
                Icon icon = notif.getSmallIcon();
                mIconDrawable = icon == null ? null : icon.loadDrawable(context);
            } else {
                mLargeIconDrawable = largeIcon.loadDrawable(context);
            }
        }

        intent = notif.contentIntent;
        autoCancel = (notif.flags & Notification.FLAG_AUTO_CANCEL) != 0;
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away, so dismissable is
        // false whenever it is set.
        dismissable = (notif.flags & Notification.FLAG_ONGOING_EVENT) == 0;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public Drawable getLargeIconDrawable() {
        return mLargeIconDrawable;
    }
}
