/*
 * Creates notification channels, posts the launcher's system notifications, and picks which
 * onboarding prompt to show on each load. The channel helpers create a channel only when its ID is
 * not yet registered, then return that ID for a NotificationCompat.Builder. Each notification
 * method chooses a channel, sets text and icon, and attaches a PendingIntent that brings
 * homeActivity to the front with an extra. It then posts under a fixed notification ID.
 * onLoadComplete updates the launch counters in "UserConfig" and then shows at most one prompt
 * through DialogUtils or PermissionUtils.
 */
package com.welrovan.smart.android.beta.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.utils.PermissionUtils;

public class WelcomeWizard {
    /**
     * Creates a silent, default-importance channel whose notifications hide their content on a
     * secure lock screen (VISIBILITY_PRIVATE). If a channel with this ID already exists, its
     * settings are left untouched and only the ID is returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String getNotificationChannelId(Context context, String channelID, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channelID) == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelID;
    }

    /**
     * Like getNotificationChannelId but uses VISIBILITY_SECRET, which hides the notification
     * entirely on a secure lock screen. This channel is silent too.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String getNotificationDefaultChannelId(Context context, String channelID, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channelID) == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        return channelID;
    }

    /**
     * Same as the default channel but without setSound(null, null), so posts keep the system
     * default sound. The "app_update" channel is created here.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String getNotificationDefaultChannelIdSound(Context context, String channelID, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channelID) == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        return channelID;
    }


    /**
     * Posts an "update available" notice as notification 235, and a tap reopens homeActivity with
     * EXTRA_INSTALL_UPDATE set to true. Every exception is swallowed, so a failure ends with no
     * notification and no error.
     */
    public static void showUpdateNotification(Activity activity, Class<?> homeActivity) {
        try {
            NotificationCompat.Builder builder;
            String channelId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = WelcomeWizard.getNotificationDefaultChannelIdSound(activity, "app_update", "App updates");
                builder = new NotificationCompat.Builder(activity, channelId);
            } else {
                // Before API 26 there are no channels, so the channel-less builder constructor is
                // used.
                builder = new NotificationCompat.Builder(activity);
            }

            builder.setContentTitle(activity.getString(R.string.upd_title_available));
            builder.setContentText(activity.getString(R.string.upd_msg_flexible));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(activity.getString(R.string.upd_msg_flexible)));
            builder.setSmallIcon(R.mipmap.ic_notification);
            Intent main = new Intent(activity, homeActivity);
            main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            main.putExtra("EXTRA_INSTALL_UPDATE", true);
            // From Android 12 (S) a PendingIntent must declare its mutability, hence
            // FLAG_IMMUTABLE. CANCEL_CURRENT there, and UPDATE_CURRENT on older versions, make a
            // repost with request code 4 carry the newest extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, 4, main, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
            Notification note = builder.build();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(235, note);
        } catch (Exception ignored) {

        }
    }

    /**
     * Removes 235 and posts an "update ready to install" notice as 236, so only one update notice
     * is visible. It reuses request code 4 with the same target, so its PendingIntent replaces the
     * one behind 235 and carries EXTRA_INSTALL_COMPLETE instead.
     */
    public static void showUpdateDownloadedNotification(Activity activity, Class<?> homeActivity) {
        try {
            NotificationCompat.Builder builder;
            String channelId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = WelcomeWizard.getNotificationDefaultChannelIdSound(activity, "app_update", "App updates");
                builder = new NotificationCompat.Builder(activity, channelId);
            } else {
                builder = new NotificationCompat.Builder(activity);
            }

            builder.setContentTitle(activity.getString(R.string.upd_title_ready_install));
            builder.setContentText(activity.getString(R.string.upd_msg_ready_install));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(activity.getString(R.string.upd_msg_ready_install)));
            builder.setSmallIcon(R.mipmap.ic_notification);
            Intent main = new Intent(activity, homeActivity);
            main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            main.putExtra("EXTRA_INSTALL_COMPLETE", true);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, 4, main, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
            Notification note = builder.build();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(235);
            notificationManager.notify(236, note);
        } catch (Exception ignored) {

        }
    }

    /**
     * Keeps the set-default reminder in step with the current state. When the launcher is already
     * default it removes notification 234 and returns. Otherwise it posts 234, and a tap reopens
     * homeActivity with setDefault set to 1.
     */
    public static void showNotification(Activity activity, Class<?> homeActivity) {
        if (HomeUtils.isDefaultSet(activity)) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(234);
            return;
        }
        try {
            NotificationCompat.Builder builder;
            String channelId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = WelcomeWizard.getNotificationDefaultChannelId(activity, "set_default_channel", "Set Default Reminder");
                builder = new NotificationCompat.Builder(activity, channelId);
            } else {
                builder = new NotificationCompat.Builder(activity);
            }

            builder.setContentTitle(activity.getString(R.string.setting_title_home));
            builder.setContentText(activity.getString(R.string.dialog_setdefault_message));
            builder.setSmallIcon(R.mipmap.ic_notification);

            Intent main = new Intent(activity, homeActivity);
            main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            main.putExtra("setDefault", 1);

            // showKilledNotification uses request code 5, so its post leaves this PendingIntent
            // and its setDefault extra in place.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(activity, 3, main, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
            Notification note = builder.build();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(234, note);
        } catch (Exception ignored) {

        }
    }

    /**
     * Asks the user to restart a service. isNotification true picks the notification-service
     * title, text and icon, and false picks the lock-screen ones. On Android 13+ without
     * POST_NOTIFICATIONS it returns before building anything. The notice is posted as 2341 on the
     * "Other" channel.
     */
    public static void showKilledNotification(Context context, Class<?> homeActivity, boolean isNotification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean isNotificationPer = PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                if (!isNotificationPer) return;
            }

            NotificationCompat.Builder builder;
            String channelId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = WelcomeWizard.getNotificationDefaultChannelId(context, "Other", "Miscellaneous");
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            builder.setContentTitle(context.getString(isNotification ? R.string.pref_notification_restart : R.string.pref_lockscreen_restart));
            builder.setContentText(context.getString(isNotification ? R.string.pref_notification_restart_message : R.string.pref_service_restart_message));
            builder.setSmallIcon(isNotification ? com.welrovan.smart.android.beta.widget.R.drawable.ic_info_setting
                    : com.welrovan.smart.android.beta.widget.R.drawable.ic_lock_reset);
            builder.setColor(Color.GRAY);
            Intent main = new Intent(context, homeActivity);
            main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 5, main, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
            Notification note = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2341, note);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true when it shows a dialog; in the permission branch it returns whatever the
     * permission request reports. The counters are saved before any check, so launchedCount and
     * launchedTime describe the previous launch. On the first launch both are 0, the elapsed time
     * is the whole epoch, and the count test below picks the first-launch dialog.
     */
    public static boolean onLoadComplete(LauncherAction.LauncherGestureCallback callback) {
        Activity activity = callback.activity();

        SharedPreferences status = activity.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = status.edit();

        boolean result = false;
        long launchedCount = status.getLong("launch_count", 0);
        long launchedTime = status.getLong("last_launch_time", 0);
        editor.putLong("last_launch_time", System.currentTimeMillis());
        editor.putLong("launch_count", launchedCount + 1);
        editor.apply();
        // At most one prompt per load, tried in order. While the launcher is not default it shows
        // a set-default dialog and returns true. Otherwise, on Android 13+ after more than 4 hours
        // without POST_NOTIFICATIONS, it requests that permission. Next, after over 120 hours with
        // the lock screen off, it offers that feature. Last, after over 192 hours with app lock
        // off, it offers app lock. Example: the last launch was 150 hours ago, on Android 12, with
        // the lock screen off, so the lock-screen dialog is shown.
        if (!HomeUtils.isDefaultSet(activity)) {
            // ask to set as default launcher
            if (launchedCount == 0) {
                DialogUtils.showDefaultFirstDialog(callback, callback.getActivityClass());
            } else {
                DialogUtils.showDefaultDialog(activity, callback.getActivityClass());
            }
            return true;
        } else if (System.currentTimeMillis() - launchedTime > 4 * 3600 * 1000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !PermissionUtils.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            result = PermissionUtils.onApplyPostNotificationPermission(activity);
        } else if (System.currentTimeMillis() - launchedTime > 120 * 3600 * 1000 && !AppSettings.get().isLockScreenEnable()) {
            //lock screen
            DialogUtils.showLockScreenDialog(callback.activity(), callback::openScreenLockSetting);
            result = true;
        } else if (System.currentTimeMillis() - launchedTime > 192 * 3600 * 1000 && !LockSetting.get().isAppLockEnabled()) {
            //App Lock
            DialogUtils.showAppLockDialog(callback.activity(), callback::openAppLockSetting);
            // The hour limits are int products, and the largest, 192 hours, is 691,200,000 ms,
            // which stays within int range.
            result = true;
        } else if (launchedCount > 1 && !HomeUtils.isDefaultSet(activity)) {
            HomeUtils.cleanHome(activity);
        }

        return result;
    }
}
