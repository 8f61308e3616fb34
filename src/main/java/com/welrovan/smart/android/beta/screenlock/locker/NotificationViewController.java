/*
 * Keeps the current lock-screen notifications in a map keyed by notification key. After every
 * change it redraws the whole column. Posted, removed and full-refresh callbacks edit the map and
 * then call updateUI. updateUI posts the rebuild to the main thread, so each rebuild draws
 * whatever the map holds when it runs. initList must run first, since it creates the column that
 * updateUI fills. initList ends by asking for a full refresh.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lock-screen notification list for releases before 8.0: a plain scrolling column of rows,
 * newest first, without grouping or swipe. A tap opens the notification through the lock.
 */
public class NotificationViewController extends BaseNotificationController {
    /**
     * Because the map is keyed by getMKey, reposting a notification replaces its entry instead of
     * adding a row. Insertion order does not matter, since updateUI sorts.
     */
    private final Map<String, NotificationBeanData> notifications = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout column;
    private ScrollView scrollView;
    private ScreenLock screenLock;

    public NotificationViewController(Service context) {
        super(context);
    }

    @Override
    protected View initList(ScreenLock lockService, View containerRoot) {
        screenLock = lockService;
        // The container is emptied first, so calling initList again does not stack a second list.
        container.removeAllViews();
        scrollView = new ScrollView(containerRoot.getContext());
        column = new LinearLayout(containerRoot.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(column);
        container.addView(scrollView);
        lastLoadingTimeMS = 0;
        pullRefreshAllNotification();
        return scrollView;
    }

    private void updateUI() {
        mainHandler.post(() -> {
            if (column == null) return;
            column.removeAllViews();
            List<NotificationBeanData> items = new ArrayList<>(notifications.values());
            // Rows are sorted newest first: a post time of 200 is placed above one of 100.
            items.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
            LayoutInflater inflater = LayoutInflater.from(column.getContext());
            for (NotificationBeanData item : items) {
                View row = inflater.inflate(R.layout.lock_notification_item_dark, column, false);
                ((TextView) row.findViewById(R.id.titleTextView)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.titleTextView)).setTextColor(textColor);
                ((TextView) row.findViewById(R.id.messageTextView)).setText(item.getMessage());
                ((TextView) row.findViewById(R.id.messageTextView)).setTextColor(textColor);
                ((ImageView) row.findViewById(R.id.logoImageView)).setImageBitmap(item.getAppIconBitmap());
                // Rows show only the icon, title and message; the remote-view area stays hidden.
                row.findViewById(R.id.remote_view_parent).setVisibility(View.GONE);
                row.setOnClickListener(v -> {
                    // The click is handed to the lock only when getPIntent is true. The lock is
                    // opened in either case.
                    if (item.getPIntent() && screenLock != null) {
                        screenLock.setNotificationClick(item.getMKey(), null);
                    }
                    if (lsViewController != null && screenLock != null) lsViewController.openLock(screenLock);
                });
                column.addView(row);
            }
            // An empty list hides the container but keeps its space, because it uses INVISIBLE
            // rather than GONE.
            container.setVisibility(items.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        });
    }

    @Override
    public void onNotificationPosted(NotificationBeanData notification) {
        // Blacklisted notifications are never stored. Removing one later just misses in the map
        // and redraws.
        if (isBlackLock(notification) != BlackListType.NONE) return;
        notifications.put(notification.getMKey(), notification);
        updateUI();
    }

    @Override
    public void onNotificationRemoved(NotificationBeanData notification) {
        notifications.remove(notification.getMKey());
        updateUI();
    }

    @Override
    public void onNotificationFullRefresh(List<NotificationBeanData> activeNotifications) {
        // A full refresh replaces the whole map and applies the same blacklist filter as single
        // posts.
        notifications.clear();
        for (NotificationBeanData n : activeNotifications) {
            if (isBlackLock(n) == BlackListType.NONE) notifications.put(n.getMKey(), n);
        }
        updateUI();
    }

    @Override
    public void unregister() {
        // The map is cleared before reset, so an update already posted to the main thread draws an
        // empty column.
        notifications.clear();
        if (column != null) column.removeAllViews();
        reset();
    }

    @Override
    public void resetScroll() {
        // Scrolls back to the top, where the newest notification sits.
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }
}
