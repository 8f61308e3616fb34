package com.welrovan.smart.android.beta.screenlock.oem;

import java.util.List;

/**
 * What the lock screen's notification area receives from the notification listener, and the
 * requests it sends back.
 */
public interface NotificationsLockListener {
    void onNotificationPosted(NotificationBeanData notification);

    void onNotificationRemoved(NotificationBeanData notification);

    void onNotificationFullRefresh(List<NotificationBeanData> activeNotifications);

    void pullRefreshAllNotification();

    boolean clearNotification(String key);

    void requestClearAllNotification();

    void onNotificationCallReceived(String key, boolean isAllow);
}
