/*
 * Serves as the abstract base for the lock screen's notification panel. init reads the settings
 * and puts the panel into one of three modes: full list, music only, or hidden. It shows or hides
 * the shared container and hands view building to the subclass through initList or initMusic.
 * Refresh, clear, clear-all and open requests leave as broadcasts limited to this app's package,
 * and refresh and clear act only while the full list is shown. The text and background colours are
 * static, so every instance shares the values the latest init wrote.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.beta.screenlock.oem.NotificationBeanData;
import com.welrovan.smart.android.beta.screenlock.oem.NotificationsLockListener;
import com.welrovan.smart.android.beta.screenlock.ui.CallAccessibilityService;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;

public abstract class BaseNotificationController implements NotificationsLockListener {
    /**
     * Static and shared by all instances; each init call rewrites both colours.
     */
    public static int textColor = 0xffffffff;
    public static int backgroundColor = 0xff0a45a8;
    protected final Service mHolderService;
    protected ViewGroup container;
    protected LockScreenViewController lsViewController;
    /**
     * Starts as None, so the first init always acts whatever mode the settings choose; reset puts
     * it back to None so the next init rebuilds.
     */
    private NotyMode state = NotyMode.None;

    /**
     * pullRefreshAllNotification sends a request only while this is 0; this class sets it to 0 but
     * never to anything else.
     */
    public long lastLoadingTimeMS = 0;
    public long lastRequestLoadingTimeMS = 0;
    public boolean isLoadingNotification = false;

    protected BaseNotificationController(Service context) {
        this.mHolderService = context;
    }

    public void reset() {
        this.state = NotyMode.None;
    }

    /**
     * Computes luma as 0.299R + 0.587G + 0.114B over 0 to 255 and inverts it into darkness, which
     * counts as dark at 0.5 or above. For the default 0xff0a45a8 (R10, G69, B168), luma is 62.645,
     * 62.645/255 ≈ 0.246, and darkness ≈ 0.754, so the colour is dark and the text turns white.
     */
    private boolean isDark(int backgroundColor) {
        double darkness = .5;
        double bright = 1 - (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
        return bright >= darkness;
    }

    protected abstract View initList(ScreenLock lockService, View containerRoot);

    protected View initMusic(ScreenLock lockService, View containerRoot) {
        return null;
    }

    /**
     * The settings pick the mode; calling init again in the mode already set does not rebuild or
     * hide the view. The music-only branch needs API 26 or higher.
     */
    public final void init(View containerRoot, ScreenLock lockService, LockScreenViewController controller) {
        lsViewController = controller;
        // The current colour is the fallback, so the colour from the last call survives when the
        // setting gives nothing.
        backgroundColor = LockSetting.getLock().getNotificationBackgroundColor(backgroundColor);
        if (isDark(backgroundColor)) {
            textColor = Color.WHITE;
        } else {
            textColor = Color.BLACK;
        }
        // The full list needs both system notification access and the app setting; the checks run
        // in order, full list first, then music only, then hidden.
        if (Tool.isNotificationEnabled(mHolderService) && LockSetting.getLock().isNotificationEnabled()) {
            // The controller and colours above are already refreshed even when this early return
            // skips rebuilding.
            if (state == NotyMode.Show) return;
            // Clearing the loading flags here lets the first pullRefreshAllNotification after
            // showing send at once.
            isLoadingNotification = false;
            lastLoadingTimeMS = 0;
            lastRequestLoadingTimeMS = 0;
            container = containerRoot.findViewById(R.id.notification_container);
            container.setVisibility(View.VISIBLE);
            state = NotyMode.Show;
            initList(lockService, containerRoot);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                Tool.isNotificationEnabled(mHolderService) && LockSetting.getLock().isNotificationMusicOnlyEnabled()) {
            if (state == NotyMode.MusicOnly) return;
            container = containerRoot.findViewById(R.id.notification_container);
            container.setVisibility(View.VISIBLE);
            state = NotyMode.MusicOnly;
            initMusic(lockService, containerRoot);
        } else {
            // Includes the move from None, so a first init with notifications off still hides the
            // container.
            if (state != NotyMode.Hidden) {
                state = NotyMode.Hidden;
                container = containerRoot.findViewById(R.id.notification_container);
                container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Tags notifications whose title contains the launcher names, when they come from "android" or
     * systemui, as SELF. Tags those from packages locked by the app lock as LOCKED, but only when
     * notification blocking is on. Any exception, such as a null package name or title, is
     * swallowed and gives NONE. This method never returns MUSIC.
     */
    public static BlackListType isBlackLock(NotificationBeanData data) {
        if (data == null) return BlackListType.NULL;
        try {
            if (data.getPackageName().equals("android") ||
                    data.getPackageName().equals("com.android.systemui")) {
                String name = data.getTitle();
                if (name.contains("LauncherC") || name.contains("CMM Launcher"))
                    return BlackListType.SELF;
            }
            if (LockSetting.getLock().isAppLockEnabled() && LockSetting.getLock().isBlockedNotification()) {
                if (LockSetting.getLock().isPackageLocked(data.getPackageName())) {
                    return BlackListType.LOCKED;
                }
            }
        } catch (Exception ignored) {
        }
        return BlackListType.NONE;
    }

    /**
     * setPackage keeps the broadcast inside this app, where the notification source looks the
     * entry up by key.
     */
    public void openNotification(String key) {
        mHolderService.sendBroadcast(new Intent("com.welrovan.smart.android.beta.notification.ACTION_REQUEST_OPEN")
                .putExtra("extra_key", key)
                .setPackage(mHolderService.getPackageName()));
    }

    /**
     * Always returns false; the only effect is a refresh request while in Show mode.
     */
    public boolean updateAll() {
        if (state == NotyMode.Show) {
            pullRefreshAllNotification();
        }
        return false;
    }

    public void onAmoledUI() {

    }

    public void onColorUI() {

    }

    public abstract void unregister();

    public abstract void resetScroll();

    @Override
    public final void pullRefreshAllNotification() {
        if (state == NotyMode.Show) {
            if (isLoadingNotification) return;
            // Throttles requests to one per minute. A request at t sets the timestamp, so another
            // at t+30s is ignored and one at t+61s goes out. isLoadingNotification also has to be
            // false by then, and this class clears it only in init's Show branch.
            if (lastLoadingTimeMS == 0 && System.currentTimeMillis() - lastRequestLoadingTimeMS > 60000) {
                lastRequestLoadingTimeMS = System.currentTimeMillis();
                isLoadingNotification = true;
                mHolderService.sendBroadcast(new Intent("com.welrovan.smart.android.beta.notification.ACTION_REQUEST_FULL_REFRESH").setPackage(mHolderService.getPackageName()));
            }
        }
    }

    @Override
    public final boolean clearNotification(String key) {
        // True means only that the clear request went out in Show mode, not that anything was
        // removed.
        if (state == NotyMode.Show) {
            mHolderService.sendBroadcast(new Intent("com.welrovan.smart.android.beta.notification.ACTION_CLEAR_NOTIFICATION")
                    .putExtra("extra_key", key)
                    .setPackage(mHolderService.getPackageName()));
            return true;
        }
        return false;
    }

    @Override
    public final void requestClearAllNotification() {
        if (state == NotyMode.Show) {
            mHolderService.sendBroadcast(new Intent("com.welrovan.smart.android.beta.notification.ACTION_CLEAR_ALL").setPackage(mHolderService.getPackageName()));
        }
    }

    @Override
    public final void onNotificationCallReceived(String key, boolean isAllow) {
        Service service = mHolderService;
        // Call notifications are forwarded only when the holding service is the accessibility
        // service; otherwise they are dropped.
        if (service instanceof CallAccessibilityService) {
            ((CallAccessibilityService) service).onNewNotification(key, isAllow);
        }
    }

    /**
     * Result of isBlackLock; NULL marks missing data and NONE means the notification may be shown.
     */
    public enum BlackListType {
        NONE,
        NULL,
        SELF,
        LOCKED,
        MUSIC
    }

    /**
     * None exists only before the first init or after reset, so that the next init always acts.
     */
    private enum NotyMode {
        None,
        Show,
        MusicOnly,
        Hidden
    }
}
