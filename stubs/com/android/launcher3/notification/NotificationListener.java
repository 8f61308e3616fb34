/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.android.launcher3.util.PackageUserKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows posted notifications to drive the icon dots. It only runs when declared as a
 * notification listener service and granted access.
 */
public class NotificationListener extends NotificationListenerService {
    public static volatile boolean sIsConnected;
    private static final Map<PackageUserKey, Integer> sCounts = new HashMap<>();

    public static synchronized boolean hasNotifications(PackageUserKey key) {
        Integer n = sCounts.get(key);
        return n != null && n > 0;
    }

    @Override
    public void onListenerConnected() {
        sIsConnected = true;
        synchronized (NotificationListener.class) {
            sCounts.clear();
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) for (StatusBarNotification sbn : active) change(sbn, 1);
        }
    }

    @Override
    public void onListenerDisconnected() {
        sIsConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        change(sbn, 1);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        change(sbn, -1);
    }

    private static synchronized void change(StatusBarNotification sbn, int delta) {
        PackageUserKey key = new PackageUserKey(sbn.getPackageName(), sbn.getUser());
        Integer n = sCounts.get(key);
        int value = Math.max(0, (n == null ? 0 : n) + delta);
        if (value == 0) sCounts.remove(key);
        else sCounts.put(key, value);
    }
}
