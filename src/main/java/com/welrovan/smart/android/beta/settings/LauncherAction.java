/*
 * Turns an integer gesture action code into a launcher operation, carried out mostly through a
 * LauncherGestureCallback that supplies the Activity and the launcher's own screens. onAction
 * returns false for a null callback, while the launcher is in overview mode, for codes without a
 * case, and when a status bar call fails. Locking takes a route chosen by SDK level: below Android
 * P through the device admin and DevicePolicyManager, from P on through an accessibility service
 * reached by a broadcast inside this package. Static helpers report or drop the device admin
 * grant, and lockScreen holds a timed partial wake lock.
 */
package com.welrovan.smart.android.beta.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.wizard.CustomToast;

public class LauncherAction {

    /**
     * ACTION_NONE has no case in onAction, so it reaches the default and returns false.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LOCK = 1;
    public static final int ACTION_BOOST = 2;
    public static final int ACTION_OPEN_SEARCH = 3;
    public static final int ACTION_SHOWAPPS = 4;
    public static final int ACTION_NOTIFICATION = 5;
    public static final int ACTION_THEME = 6;
    public static final int ACTION_SETTINGS = 7;
    public static final int ACTION_SHOWMENU = 8;
    public static final int ACTION_SYSTEM_SETTINGS = 9;
    public static final int ACTION_WALLPAPER = 10;
    public static final int ACTION_NOTIFICATION_SWITCH = 11;


    /**
     * From Android P on it returns true without touching the admin. Below P it removes the admin
     * and returns true only if it was active; an inactive admin or any exception gives false.
     */
    public static boolean setDeviceAdminDeactivated(Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return true;

            DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, DeviceAdminReceiver.class);
            boolean adminActive = deviceManager.isAdminActive(compName);

            if (adminActive) {

                deviceManager.removeActiveAdmin(compName);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Reports whether the lock route for this SDK level is usable: the accessibility service from
     * P on, the device admin below P; any exception reads as false.
     */
    public static boolean isDeviceAdminEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return AccessibilityUtils.isAccessibilityServiceEnabled(context);
            else
                return isDeviceAdminEnabledOnly(context);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isDeviceAdminEnabledOnly(Context context) {
        try {
            DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, DeviceAdminReceiver.class);
            // Checks the device admin grant whatever the SDK level.
            return deviceManager.isAdminActive(compName);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean onAction(
            int action,
            LauncherGestureCallback callback) {


        if (callback == null)
            return false;

        // Overview mode blocks every action, the lock included.
        if (callback.isInOverviewMode()) {
            return false;
        }

        switch (action) {
            case ACTION_LOCK:
                Activity activity = callback.activity();

                // If the route is enabled but no lock is sent (P or later with hasProcessKilled
                // true, or an exception), control falls through to the permission prompt below.
                if (isDeviceAdminEnabled(activity)) {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) callback.activity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            devicePolicyManager.lockNow();
                            return true;

                        } else {

                            if (!AccessibilityUtils.hasProcessKilled(callback.activity())) {

                                // setPackage limits the broadcast to receivers in this app's own
                                // package.
                                callback.activity().sendBroadcast(new Intent("com.welrovan.smart.android.beta.lock.ACTION_LOCK_SCREEN").setPackage(callback.activity().getPackageName()));

                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // From P on the user is sent through AccessibilityUtils.handleAccessibility with
                // the alert text; true means the gesture was consumed, not that the screen locked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AccessibilityUtils.handleAccessibility(activity, R.string.pref_accessibility_alert_message, null);
                    return true;
                }

                // Ask the user to grant device admin rights needed for locking
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.pref_dm_alert_title)
                        .setMessage(R.string.pref_dm_alert_message)
                        .setPositiveButton(R.string.btn_allow, (dialog, which) -> {
                            try {
                                // ACTION_ADD_DEVICE_ADMIN opens the system screen that asks to
                                // activate DeviceAdminReceiver, showing the explanation extra.
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, callback.activity().getString(R.string.pref_dm_explanation));
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                        new ComponentName(activity, DeviceAdminReceiver.class));

                                // Request code 12 is what the activity's onActivityResult receives
                                // for this request.
                                activity.startActivityForResult(intent, 12);
                                // The toast shows as soon as the system screen is started, not
                                // after its result.
                                new CustomToast.Builder(activity)
                                        .setMessage(R.string.toast_device_admin_required)
                                        .center()
                                        .show();
                            } catch (Exception e) {
                            }
                        })
                        .create().show();

                // Returns true once the dialog is shown, before the user answers it.
                return true;
            case ACTION_SETTINGS:
                callback.startLauncherSettings("Gesture");
                return true;

            case ACTION_NOTIFICATION:
                try {
                    // expandNotificationsPanel is reached by reflection on the statusbar service;
                    // any failure in the lookup or the call lands in the catch and returns false,
                    // so the gesture counts as unhandled.
                    Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(callback.activity().getSystemService("statusbar"));
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case ACTION_NOTIFICATION_SWITCH:
                try {
                    // Same reflection route as above, calling expandSettingsPanel instead.
                    Class.forName("android.app.StatusBarManager").getMethod("expandSettingsPanel").invoke(callback.activity().getSystemService("statusbar"));
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case ACTION_BOOST:
                callback.boost("Gesture");
                return true;

            case ACTION_OPEN_SEARCH:
                callback.openSearch("Gesture");
                return true;

            case ACTION_SHOWAPPS:
                callback.showAppDrawer();
                return true;
            case ACTION_THEME:
                callback.startThemesActivity("Gesture");
                return true;

            case ACTION_WALLPAPER:
                callback.startWallpaper("Gesture");
                return true;

            case ACTION_SHOWMENU:
                callback.showMenu("Gesture");
                return true;
            case ACTION_SYSTEM_SETTINGS:
                callback.startSettings();
                return true;

            default:
                return false;
        }

    }


    /**
     * Holds only a partial wake lock, which keeps the CPU running, not the screen. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one, such as the
     * main thread.
     */
    public static void lockScreen(Activity activity) {
        // Hold a partial wake lock for five seconds, then release it
        PowerManager.WakeLock screenLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CMMLauncher2.0::TurnOffScreen");
        // The acquire timeout and the delayed release both end the lock after five seconds. Not
        // reference counted, so whichever comes second does not release an already freed lock.
        screenLock.setReferenceCounted(false);
        screenLock.acquire(5000);

        final Handler handler = new Handler();
        handler.postDelayed(screenLock::release, 5000);
    }

    /**
     * onAction checks isInOverviewMode first, then calls the method matching the action code,
     * using activity() for system services, broadcasts and dialogs.
     */
    public interface LauncherGestureCallback {

        void showAppDrawer();

        void startWallpaper(String source);

        void startSettings();

        void startLauncherSettings(String source);

        void startThemesActivity(String source);

        void boost(String source);

        void openSearch(String source);

        /**
         * True makes onAction ignore every gesture.
         */
        boolean isInOverviewMode();
        void openScreenLockSetting();
        void openAppLockSetting();
        void openSearchSettings(String source);
        /**
         * Must return a live Activity: onAction uses it for system services, the broadcast, the
         * dialog and startActivityForResult.
         */
        Activity activity();

        Class<? extends Activity> getActivityClass();

        void onNotificationAccess(int type);

        void showMenu(String source);
    }
}
