/*
 * Handles runtime permissions and special access for an Android app. It decides whether each
 * permission is granted, can be asked for, or has been refused for good. It then launches the
 * system request or the matching settings screen, and shows the dialogs that lead there. Refusal
 * tracking lives in the "UserPermission" SharedPreferences file: requestPermissions records which
 * permissions currently show a rationale, onRequestPermissionsResult turns a later silent denial
 * into a "disabled_" flag, and checkPermission reads that flag to return DISABLE. Most entry
 * points run their checks on the IO executor and post UI work to the main executor. Overlay,
 * write-settings, accessibility, notification-listener and battery screens are reached through
 * intent builders, with manufacturer-specific fallbacks for overlay access.
 */
package com.welrovan.smart.android.beta.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.widget.ExpandableLayout;
import com.welrovan.smart.android.beta.widget.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    /**
     * Release gates evaluated once when the class loads: LM is LOLLIPOP_MR1 (API 22), M is API 23
     * and T is TIRAMISU (API 33). Most checks below treat everything as granted when ATLEAST_M is
     * false, because runtime permissions start at API 23.
     */
    public static final boolean ATLEAST_LM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    /**
     * Wall-clock milliseconds of the latest batch request posted by the bulk and locker request
     * flows. It is set when the request is posted, not when the user answers, and it is written
     * from the IO executor.
     */
    public static long requestPermissionTime = 0l;

    /**
     * Counts those same batch requests; within this class it only grows and is never reset.
     */
    public static int requestPermissionCounter = 0;

    /**
     * Permission set for the checks and requests that include READ_PHONE_STATE. From API 33 the
     * two storage permissions are replaced by POST_NOTIFICATIONS. Below 33, READ comes before
     * WRITE, and the storage filtering in the request methods relies on that order.
     */
    public static String[] getAllPermissions() {

        String[] kitkat = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        String[] tiramisu = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};

        return ATLEAST_T ? tiramisu : kitkat;
    }

    /**
     * Same sets without READ_PHONE_STATE, used by the NoLock check and request paths; canDrawLock
     * and hasLockerPermission test READ_PHONE_STATE on their own.
     */
    public static String[] getAllPermissionsNoLock() {

        String[] kitkat = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        String[] tiramisu = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};

        return ATLEAST_T ? tiramisu : kitkat;
    }

    /**
     * True below API 23, where no write-settings grant exists; otherwise it asks
     * Settings.System.canWrite. Because of this, showAlertForLockScreenWrite and startWrite do
     * nothing on older releases.
     */
    public static boolean canWrite(Context context) {
        return ATLEAST_M && Settings.System.canWrite(context) || !ATLEAST_M;
    }


    /**
     * Returns true only on API 23+ when the permission is not granted. An Activity is checked
     * through its own checkSelfPermission, any other context through ContextCompat.
     */
    private static boolean shouldAskPermission(Context context, String perm) {
        if (!ATLEAST_M) return false;
        boolean flag = false;

        int permissionResult = (context instanceof Activity) ? context.checkSelfPermission(perm) : ContextCompat.checkSelfPermission(context, perm);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            flag = true;
        }
        return flag;
    }

    /**
     * Classifies a permission in three steps. Granted, or below API 23, gives PERMITTED. Not
     * granted with no stored "disabled_" flag gives ASK. With the flag set, the system is asked
     * whether it would show a rationale now. If it would, the user can be prompted again, so the
     * flag is cleared and ASK is returned. If not, DISABLE tells the caller that a request dialog
     * would be refused silently and only app settings can grant it.
     */
    public static PermissionState checkPermission(Activity activity, String perm) {
        if (ATLEAST_M && shouldAskPermission(activity, perm)) {
            if (PermissionUtils.isDisabledPermission(activity, perm)) {
                if (activity.shouldShowRequestPermissionRationale(perm)) {
                    disabledPermission(activity, perm, false);
                    return PermissionState.ASK;
                }
                return PermissionState.DISABLE;
            }
            return PermissionState.ASK;
        }
        return PermissionState.PERMITTED;
    }

    /**
     * Public twin of the private requestPermissions below, with the same body. The rationale
     * snapshot is written before the dialog opens so that onRequestPermissionsResult can compare
     * the state before and after.
     */
    public static void requestPermissionsTracked(final Activity activity, final String[] permissions, final int requestCode) {
        AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
            @Override
            public void run() {
                // A rationale shows only after an earlier denial, so this marks permissions denied
                // once before. If the grant fails after this request and the rationale is gone,
                // the user chose not to be asked again.
                SharedPreferences.Editor editor = activity.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).edit();
                for (String perm : permissions) {
                    if (activity.shouldShowRequestPermissionRationale(perm))
                        editor.putBoolean("just_before_never_" + perm, true);
                }
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the getBoolean read in onRequestPermissionsResult already sees these markers.
                editor.apply();
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished while the IO task ran; the request is
                        // then skipped, so no result callback arrives for this request code.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        activity.requestPermissions(permissions, requestCode);
                    }
                });
            }
        });
    }

    /**
     * Call from the activity's onRequestPermissionsResult with the same arrays; grantResults must
     * be at least as long as permissions. The request code is not used, and it returns true on API
     * 23+ and false otherwise. Example: READ_CONTACTS was denied once before, so
     * just_before_never_ was set. It is then denied with "don't ask again": the grant is DENIED,
     * the marker is true and the rationale is now hidden. disabled_READ_CONTACTS becomes true, and
     * checkPermission will return DISABLE.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, final String[] permissions, int[] grantResults) {
        boolean result = false;
        if (ATLEAST_M) {
            int sz = permissions.length;
            SharedPreferences.Editor editor = activity.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < sz; i++) {
                String perm = permissions[i];
                // The marker is read from the stored preferences, not from the editor being filled
                // in this loop.
                boolean justBeforeNever = activity.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).getBoolean("just_before_never_" + perm, false);
                // Denied although a rationale was shown before: the user chose "never ask again"
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && justBeforeNever && !activity.shouldShowRequestPermissionRationale(perm))
                    editor.putBoolean("disabled_" + perm, true);
            }
            editor.apply();
            result = true;
        }
        return result;
    }

    /**
     * Sets or clears the "disabled_" flag for one permission; checkPermission clears it whenever a
     * rationale shows again.
     */
    public static void disabledPermission(Context context, String perm, boolean disabled) {
        context.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).edit().putBoolean("disabled_" + perm, disabled).apply();
    }

    /**
     * Defaults to false, so a permission never flagged by onRequestPermissionsResult counts as not
     * disabled.
     */
    public static boolean isDisabledPermission(Context context, String perm) {
        return context.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).getBoolean("disabled_" + perm, false);
    }

    private PermissionUtils() {
    }

    public static boolean hasNotification(final Context context) {
        return Tool.isNotificationEnabled(context);
    }

    public static boolean hasAccessibility(Context context) {
        return AccessibilityUtils.isAccessibilityServiceEnabledOnly(context);
    }

    /**
     * Inverse of shouldAskPermission, and true for any permission below API 23.
     */
    public static boolean hasPermission(Context context, String perm) {
        return !ATLEAST_M || (context instanceof Activity ? context.checkSelfPermission(perm) : ContextCompat.checkSelfPermission(context, perm)) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Request path used by every flow in this class. On the IO executor it records which
     * permissions currently show a rationale. Then, on the main executor, it asks the system,
     * unless the activity is finishing or destroyed. Callers may use it from either thread because
     * it dispatches itself.
     */
    private static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = activity.getSharedPreferences("UserPermission", Context.MODE_PRIVATE).edit();
                for (String perm : permissions) {
                    if (activity.shouldShowRequestPermissionRationale(perm))
                        editor.putBoolean("just_before_never_" + perm, true);
                }
                editor.apply();
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        activity.requestPermissions(permissions, requestCode);
                    }
                });
            }
        });
    }

    /**
     * Synchronous READ_EXTERNAL_STORAGE check, active only on API 23 through 32; on other releases
     * it returns false. True means a request or the app settings screen was launched, so the
     * caller should wait for a result. False means already granted, not applicable, or settings
     * could not be opened.
     */
    public static boolean onWallpaperPermission(Activity activity) {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!ATLEAST_T && ATLEAST_M) {
            PermissionState state = checkPermission(activity, permissions[0]);
            if (state == PermissionState.PERMITTED) {
                return false;
            } else if (state == PermissionState.ASK) {
                requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL);
                return true;
            } else if (state == PermissionState.DISABLE) {
                // DISABLE means the system dialog would not appear, so the app details page opens
                // with a toast asking for storage access. Its result arrives under the APPSETTING
                // code.
                try {
                    activity.startActivityForResult(getAppSettings(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
                    Toast.makeText(activity, "Allow Files and Media(Storage) Permission", Toast.LENGTH_LONG).show();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Asynchronous form of the method above. onAllowed(true) means a request or settings screen
     * was started. false means already granted, settings failed to open, or the release is outside
     * 23 to 32, in which case the callback runs at once on the calling thread.
     */
    public static void onWallpaperPermission(Activity activity, CallbackPermission callbackPermission) {
        if (!ATLEAST_T && ATLEAST_M) {
            AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
                @Override
                public void run() {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    // checkPermission reads, and may clear, the stored flag, so it runs on the IO
                    // executor; the outcome is then handled on the main executor.
                    PermissionState state = checkPermission(activity, permissions[0]);
                    AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            if (state == PermissionState.PERMITTED) {
                                callbackPermission.onAllowed(false);
                            } else if (state == PermissionState.ASK) {
                                requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL);
                                callbackPermission.onAllowed(true);
                            } else if (state == PermissionState.DISABLE) {
                                try {
                                    activity.startActivityForResult(getAppSettings(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
                                    Toast.makeText(activity, "Allow Files and Media(Storage) Permission", Toast.LENGTH_LONG).show();
                                    callbackPermission.onAllowed(true);
                                } catch (Exception e) {
                                    callbackPermission.onAllowed(false);
                                }
                            }
                        }
                    });

                }
            });
        } else {
            callbackPermission.onAllowed(false);
        }

    }

    /**
     * Reports through the callback, on the main executor, whether every permission from
     * getAllPermissions is granted. Below API 23 it answers true at once on the calling thread.
     * Unlike hasAllPermission, it leaves out write settings, accessibility and notification
     * access.
     */
    public static void hasAllPermissionEnabled(Activity activity, boolean checkWriteSettings, CallbackPermission permission) {
        if (!ATLEAST_M) {
            permission.onAllowed(true);
            return;
        }


        // The permission loop runs on the IO executor; only the callback is posted back to the
        // main executor.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {

            boolean result = true;

            String[] allPermissions = getAllPermissions();
            int length = allPermissions.length;
            for (int i = 0; i < length; ++i) {
                String name = allPermissions[i];
                // A permission is skipped when its partner already covers it. FINE location is
                // skipped when COARSE is granted, but only if checkWriteSettings is true. Either
                // storage permission is skipped when the other one is granted. Example on API 30
                // with READ_EXTERNAL granted and WRITE_EXTERNAL denied: the READ entry is checked
                // and passes, the WRITE entry is skipped, so the result can still be true.
                if ((!checkWriteSettings ||
                        !name.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        && (
                        !name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                !hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                ) && (
                        !name.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                !hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    if (!hasPermission(activity, name)) {
                        result = false;
                        break;
                    }
                }
            }


            // Lambdas can capture only effectively final locals, so the loop result is copied into
            // allGranted.
            boolean allGranted = result;
            AppExecutors.INSTANCE.executeOnMainThread(() -> {

                permission.onAllowed(allGranted);
            });
        });


    }

    /**
     * Synchronous NoLock version of the same check; write decides the location shortcut, and it
     * returns false at the first missing permission.
     */
    public static boolean hasAllPermissionNoLock(Activity activity, boolean write) {
        if (!ATLEAST_M) {
            return true;
        }

        String[] allPermissions = getAllPermissionsNoLock();
        int length = allPermissions.length;
        for (int i = 0; i < length; ++i) {
            String permission = allPermissions[i];
            if ((!write ||
                    !permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                    && (!permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            ) && (!permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                if (!hasPermission(activity, permission)) {
                    return false;
                }
        }

        return true;
    }


    /**
     * Full readiness check. When checkWriteSettings is true, the notification check is waived and
     * FINE location is satisfied by COARSE. Below API 23 it needs overlay, accessibility and
     * notification access. On 23+ it needs every runtime permission from getAllPermissions, with
     * the same partner shortcuts, then notification, write settings and accessibility. Overlay is
     * not checked on 23+. The first missing runtime permission is logged before false is returned.
     */
    public static boolean hasAllPermission(Activity activity, boolean checkWriteSettings) {

        boolean notf = checkWriteSettings || hasNotification(activity);
        // Both special-access values are computed before the release split because both branches
        // use them.
        boolean acc = hasAccessibility(activity);
        if (!ATLEAST_M) {
            return canDraw(activity) && acc && notf;
        }

        String[] allPermissions = getAllPermissions();
        int length = allPermissions.length;
        for (int i = 0; i < length; ++i) {
            String permission = allPermissions[i];
            if ((!checkWriteSettings ||
                    !permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                    && (
                    !permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            !hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            ) && (
                    !permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            !hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                if (!hasPermission(activity, permission)) {
                    Log.e("Permission", "required :" + permission);
                    return false;
                }
        }

        return notf && canWrite(activity) && acc;
    }


    /**
     * True below API 23, where battery optimization exemptions do not exist; otherwise
     * PowerManager reports whether this package is exempt.
     */
    public static boolean isBatteryOptimizationDisabled(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        } else
            return true;
    }

    /**
     * Acts only on API 33+ and only in the ASK state. DISABLE returns false without opening
     * settings, the same as when already granted. True means a request was posted under the
     * POST_NOTY code.
     */
    public static boolean onApplyPostNotificationPermission(Activity activity) {
        if (!ATLEAST_T) return false;
        String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        if (PermissionUtils.checkPermission(activity, permissions[0]) == PermissionUtils.PermissionState.ASK) {
            requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_POST_NOTY);
            return true;
        }
        return false;
    }

    /**
     * Opens the app details page; any launch failure is swallowed, so the caller gets no signal
     * either way.
     */
    public static void openSetting(Activity activity) {
        try {
            activity.startActivityForResult(getAppSettings(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);

        } catch (Exception e) {
        }
    }

    /**
     * Sorts NoLock permissions into those that can be requested (ASK) and those refused for good
     * (DISABLE). A request takes priority: if anything is askable, only a system request is
     * posted, and the disabled ones wait for a later call. Only when nothing is askable does it
     * show a dialog pointing to app settings. With ignoreLocation true and a runnable, that dialog
     * also offers a skip that runs it. Below API 23 nothing happens.
     */
    public static void onApplyAllPermissionRequestNoLock(Activity activity, boolean ignoreLocation, Runnable runnable) {
        if (!ATLEAST_M) {
            return;
        }

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            List<String> disabled = new ArrayList<>();
            List<String> perm = new ArrayList<>();
            String[] allPermissions = getAllPermissionsNoLock();
            int length = allPermissions.length;
            for (int i = 0; i < length; ++i) {
                String permission = allPermissions[i];
                PermissionState state = PermissionUtils.checkPermission(activity, permission);
                // Storage de-duplication relies on READ coming before WRITE in the list. READ is
                // kept only if WRITE is not granted. WRITE is kept only if READ is not granted and
                // READ was not already filed as disabled. Example: both ungranted, READ disabled
                // and WRITE askable. READ goes to the disabled list, then WRITE is dropped because
                // READ is there, so no storage request is posted. ignoreLocation drops FINE when
                // COARSE is granted.
                if (state != PermissionState.PERMITTED &&
                        (!permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                ||
                                (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        && !disabled.contains(Manifest.permission.READ_EXTERNAL_STORAGE)))
                        &&
                        (!permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                                ||
                                (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && !disabled.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                ))
                        && (!ignoreLocation || !permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    if (state == PermissionState.DISABLE)
                        disabled.add(permission);
                    else
                        perm.add(permission);

                }
            }

            if (!perm.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[perm.size()];
                    perm.toArray(permissions);
                    requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL_NOLOCK);
                    // Time and counter are updated right after posting, before the user answers.
                    requestPermissionTime = System.currentTimeMillis();
                    requestPermissionCounter++;
                }
            } else if (!disabled.isEmpty()) {
                AppExecutors.INSTANCE.executeOnMainThread(() -> {

                    if (ignoreLocation && runnable != null) {
                        showAlertToNOLockDisabled(activity, runnable);
                    } else {
                        showAlertToDisabled(activity);
                    }
                });
            }
        });

    }


    /**
     * Same sorting as the NoLock method, but over getAllPermissions, with checkWriteSettings
     * controlling the FINE-location shortcut and request code ALL. When nothing is askable but
     * some permissions are disabled, a null runnable gives the plain settings dialog; otherwise
     * the dialog has a skip button. Nothing happens when every permission is PERMITTED.
     */
    public static void requestAllNormalPermissions(Activity activity, boolean checkWriteSettings, Runnable runnable) {
        if (!ATLEAST_M) {
            return;
        }

          AppExecutors.INSTANCE.executeOnIoThread(() -> {
            List<String> disabled = new ArrayList<>();
            List<String> perm = new ArrayList<>();
            String[] allPermissions = getAllPermissions();
            int length = allPermissions.length;
            for (int i = 0; i < length; ++i) {
                String permission = allPermissions[i];
                PermissionState state = PermissionUtils.checkPermission(activity, permission);
                if (state != PermissionState.PERMITTED &&
                        (
                                !checkWriteSettings ||
                                        !permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                        !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)

                        )
                        &&
                        (!permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                ||
                                (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        && !disabled.contains(Manifest.permission.READ_EXTERNAL_STORAGE)))
                        &&
                        (!permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                                ||
                                (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && !disabled.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                ))
                ) {
                    if (state == PermissionState.DISABLE)
                        disabled.add(permission);
                    else
                        perm.add(permission);

                }
            }

            if (!(disabled.isEmpty() && perm.isEmpty())) {
                if (!perm.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissions = new String[perm.size()];
                        perm.toArray(permissions);
                        requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL);
                        requestPermissionTime = System.currentTimeMillis();
                        requestPermissionCounter++;
                    }
                } else {
                    if (runnable == null) {
                        // The alert methods post themselves to the main executor, so calling them
                        // from this IO task is allowed.
                        showAlertToDisabled(activity);
                    } else {
                        showAlertToNOLockDisabled(activity, runnable);
                    }
                }
            }
        });

    }

    /**
     * Contacts request under the SEARCH code. DISABLE leads to app settings through
     * startAppSetting, which returns early when hasAllPermission(activity, true) holds. Every
     * other state, PERMITTED included, posts a system request.
     */
    public static void onSearchPermissionRequest(Activity activity) {
        if (!ATLEAST_M) {
            return;
        }

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
            PermissionState state = checkPermission(activity, permissions[0]);
            if (state == PermissionState.DISABLE) {
                startAppSetting(activity);
            } else {
                requestPermissions(activity, permissions, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH);
            }
        });
    }

     /**
      * Shows the accessibility consent dialog on the main executor. OK opens accessibility
      * settings only when the consent box is ticked; otherwise it shows a toast and keeps the
      * dialog open. Cancel dismisses and runs the optional runnable. Tapping the row around the
      * box also toggles it.
      */
     public static void showAccessibilityDialog(Activity activity, Runnable runnable) {
         AppExecutors.INSTANCE.executeOnMainThread(() -> {
             Dialog dialog = new Dialog(activity);

             dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
             if (dialog.getWindow() != null) {
                 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
             }

             View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout_enable_lock, null);

             dialog.setContentView(view);
             View linCheckYes = view.findViewById(R.id.lin_check_yes);
             CheckBox checkYes = view.findViewById(R.id.check_yes);
             linCheckYes.setOnClickListener((v) -> {checkYes.toggle();});

             view.findViewById(R.id.dialog_cancel).setOnClickListener((v) -> {
                 dialog.dismiss();
                 if (runnable != null) {
                     runnable.run();
                 }

             });
             view.findViewById(R.id.dialog_ok).setOnClickListener((v) -> {
                 if (!checkYes.isChecked()) {
                     Toast.makeText(activity, com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility, Toast.LENGTH_LONG)
                             .show();
                     return;
                 }

                 dialog.dismiss();
                 activity.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY);
                 Toast.makeText(activity, com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility_required, Toast.LENGTH_LONG)
                         .show();
             });

             // The liveness check runs when the posted task runs, so no dialog appears over an
             // activity that finished in the meantime.
             if (!activity.isDestroyed() && !activity.isFinishing()) {

                 activity.runOnUiThread(dialog::show);
             }
         });

    }

    /**
     * Same consent dialog with the reset title and message, built on the calling thread. Cancel
     * only dismisses, and no runnable is involved.
     */
    public static void showAccessibilityDialogReset(Activity activity) {
        Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout_enable_lock, null);

        dialog.setContentView(view);

        View linCheckYes = view.findViewById(R.id.lin_check_yes);
        CheckBox checkYes = view.findViewById(R.id.check_yes);
        linCheckYes.setOnClickListener((v) -> {checkYes.toggle();});
        ((TextView) view.findViewById(R.id.dialog_title)).setText(com.welrovan.smart.android.beta.snakegame.R.string.pref_accessibility_reset);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(com.welrovan.smart.android.beta.snakegame.R.string.pref_accessibility_reset_message);

        view.findViewById(R.id.dialog_cancel).setOnClickListener((v) -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener((v) -> {
            if (!checkYes.isChecked()) {
                Toast.makeText(activity, com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            dialog.dismiss();
            activity.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY);
            Toast.makeText(activity, com.welrovan.smart.android.beta.snakegame.R.string.toast_accessibility_required, Toast.LENGTH_LONG)
                    .show();
        });

        if (!activity.isDestroyed() && !activity.isFinishing()) {

            activity.runOnUiThread(dialog::show);
        }

    }

    /**
     * Prompt leading to notification-listener settings. The cancel button gets the btn_later text.
     * OK launches the intent from getIntentForNotificationAccess under the NOTIFICATION code and
     * dismisses even if the launch threw.
     */
    public static void showNotificationDialog(Activity activity) {
        AppExecutors.INSTANCE.executeOnMainThread(() -> {

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
            dialog.setContentView(view);
            TextView msgView = view.findViewById(R.id.dialog_cancel);
            msgView.setText(com.welrovan.smart.android.beta.snakegame.R.string.btn_later);
            msgView.setOnClickListener((v) -> dialog.dismiss());
            view.findViewById(R.id.dialog_ok).setOnClickListener((v) -> {
                try {
                    activity.startActivityForResult(getIntentForNotificationAccess(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION);
                } catch (Exception ignored) {
                }
                dialog.dismiss();

            });
            if (!activity.isFinishing()) activity.runOnUiThread(dialog::show);
        });
    }

    /**
     * Built on the calling thread. isChange swaps in the restart message; otherwise the layout's
     * own text stays. OK opens the top-level system settings with startActivity, so no result code
     * comes back.
     */
    public static void showAccessibilityDialogRestart(Activity activity, boolean isChange) {

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification_restart, null);
        dialog.setContentView(view);
        TextView msgView = view.findViewById(R.id.dialog_theme_name);
        if (isChange) {
            msgView.setText(com.welrovan.smart.android.beta.snakegame.R.string.pref_notification_restart_message);
        }
        TextView noView = view.findViewById(R.id.dialog_cancel);
        noView.setOnClickListener((v) -> dialog.dismiss());
        view.findViewById(R.id.dialog_ok).setOnClickListener((v) -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {
            }

            dialog.dismiss();

        });


        if (!activity.isFinishing())
            activity.runOnUiThread(() -> dialog.show());
    }

    /**
     * Builds the notification-listener settings intent for this app's listener component. Below
     * API 22 it is the plain list action. API 30+ uses the per-listener detail screen with the
     * component extra, and 22 to 29 use the list. The ":settings:" extras carry this component's
     * name.
     */
    public static Intent getIntentForNotificationAccess(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }

        // The component is built from a literal class name, so renaming that service class means
        // changing this string.
        ComponentName cn = new ComponentName(context, "com.welrovan.smart.android.beta.screenlock.NLService");

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, cn.flattenToString());
        } else {

            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }

        String scheme = context.getPackageName() + "/" + cn.getClassName();
        intent.putExtra(":settings:fragment_args_key", scheme);
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", scheme);
        intent.putExtra(":settings:show_fragment_args", bundle);
        // This replaces the value set above. The replacement string is the same: ComponentName
        // built from a Context uses getPackageName(), so both read
        // "<package>/com.welrovan.smart.android.beta.screenlock.NLService".
        intent.putExtra(":settings:fragment_args_key", cn.flattenToString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * True below API 23 or when READ_PHONE_STATE is granted; unlike canDrawLock, special access is
     * not considered.
     */
    public static boolean hasLockerPermission(Context context) {
        if (!ATLEAST_M) return true;
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        if (PermissionUtils.hasPermission(context, permissions[0])) {
            return true;
        }
        return false;
    }

    /**
     * Readiness for the locker flows. Below API 23 it needs overlay plus accessibility. From 23 it
     * needs READ_PHONE_STATE, write settings and accessibility, and overlay is not part of the
     * check. Accessibility is queried first on every path.
     */
    public static boolean canDrawLock(Context context) {
        boolean hasAccessibility = hasAccessibility(context);
        if (!ATLEAST_M) {
            return canDraw(context) && hasAccessibility;
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

            if (!PermissionUtils.hasPermission(context, permissions[0])) return false;


            return canWrite(context) && hasAccessibility;
        }
    }


     /**
      * Advances locker setup by one step per call, in fixed priority: phone-state request, write
      * settings, accessibility settings, then app settings for a phone permission refused for
      * good. Each launch returns a result to the activity, which must call a prompt or this flow
      * again to reach the next step. Below API 23 it opens overlay access first, otherwise the
      * accessibility alert.
      */
     private static void onApplyLockerPermission(Activity activity) {

        if (!ATLEAST_M) {

            if (!canDraw(activity)) {
                startOverdraw(activity);
            }
            else if (!hasAccessibility(activity))
                showAlertForLockScreenOther(activity);
            return;
        }


          AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
              @Override
              public void run() {

                  // Both special-access states are read once, before the permission state, so a
                  // change during this task is only seen on the next call.
                  boolean isWrite = canWrite(activity);
                  boolean hasAccessibility = hasAccessibility(activity);


                  List<String> perm = new ArrayList<>();
                  List<String> disabled = new ArrayList<>();
                  String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

                  PermissionState state = checkPermission(activity, permissions[0]);

                  if (state == PermissionState.ASK) {
                      perm.add(permissions[0]);
                  } else if (state == PermissionState.DISABLE) {
                      disabled.add(permissions[0]);
                  }

                  if (!perm.isEmpty()) {
                      String[] toRequest = new String[perm.size()];
                      perm.toArray(toRequest);

                      // When a request is posted, write settings and accessibility wait for the
                      // next call.
                      PermissionUtils.requestPermissions(activity, toRequest, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCK);
                      requestPermissionTime = System.currentTimeMillis();
                      requestPermissionCounter++;
                  } else if (!isWrite) {
                      startWrite(activity);
                  } else if (!hasAccessibility) {
                      AppExecutors.INSTANCE.executeOnMainThread(() -> {
                          try {
                              activity.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY);
                          } catch (Exception ignored) {
                          }
                      });
                  }
                  else if (!disabled.isEmpty()) {
                      // Reached only when write settings and accessibility are both granted;
                      // startAppSetting then also skips if hasAllPermission(activity, true) holds.
                      startAppSetting(activity);
                  }



              }
          });

    }


    /**
     * First locker prompt, skipped when canDrawLock already holds or the activity is gone.
     * Continue calls onApplyLockerPermission, which moves its checks to the IO executor.
     */
    public static void showAlertForLockScreen(final Activity activity) {

        if (canDrawLock(activity)) return;


        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_title_lockscreen)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_lockscreen_first)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> onApplyLockerPermission(activity))
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
            activity.runOnUiThread(dialog.create()::show);
        });

    }


    /**
     * canDraw returns true from API 22 on, so this overlay prompt can only appear on older
     * releases.
     */
    public static void showAlertForLockScreenOverlay(final Activity activity) {

        if (canDraw(activity)) return;


        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_overlay)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_lockscreen_overlay)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> {
                        startOverdraw(activity);
                        dialogInterface.dismiss();

                    })
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
            activity.runOnUiThread(dialog.create()::show);
        });

    }

    /**
     * canWrite is true below API 23, so this prompt only appears on 23+ while write settings are
     * not granted.
     */
    public static void showAlertForLockScreenWrite(final Activity activity) {

        if (canWrite(activity)) return;


        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_writesetting)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_lockscreen_write)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> {
                        startWrite(activity);
                        dialogInterface.dismiss();
                    })

                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
            activity.runOnUiThread(dialog.create()::show);
        });

    }


    /**
     * Opens the direct "ignore battery optimizations" request for this package when that screen
     * resolves. Otherwise it shows an explanatory dialog that leads to the general list. The
     * fallback dialog is built and shown on the calling thread.
     */
    public static void openBatteryOptimization(final Activity activity) {
        if (!ATLEAST_M || activity == null) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));


            // If no activity resolves the request, or the launch throws, control falls through to
            // the explanatory dialog.
            if (isCallable(activity, intent)) {
                activity.startActivityForResult(intent, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);
                return;
            }
        } catch (Exception ignored) {

        }

        new android.app.AlertDialog.Builder(activity).setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_nokill)
                .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_message_nokill)
                .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_proceed, (dialog, which) -> startBattery(activity))
                .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null)
                .show();

    }

    /**
     * Alert for permissions refused for good. Continue opens app settings through openSetting, and
     * there is no negative button.
     */
    public static void showAlertToDisabled(final Activity activity) {

        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_title_other)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_all)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> openSetting(activity));
            activity.runOnUiThread(dialog.create()::show);
        });


    }

    /**
     * Same alert with skip and cancel added; skip runs the caller's runnable.
     */
    public static void showAlertToNOLockDisabled(final Activity activity, final Runnable runnable) {

        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_title_other)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_all)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> openSetting(activity))
                    .setNeutralButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_skip, (dialogInterface, which) -> runnable.run())
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
            activity.runOnUiThread(dialog.create()::show);
        });

    }

    /**
     * Follow-up locker prompt with the later message. Like showAlertForLockScreen, it returns
     * early when canDrawLock holds. Continue starts the next setup step, then dismisses.
     */
    public static void showAlertForLockScreenOther(final Activity activity) {

        if (canDrawLock(activity)) return;


        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_title_lockscreen)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_lockscreen)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialogInterface, which) -> {
                        onApplyLockerPermission(activity);
                        dialogInterface.dismiss();
                    })

                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
            activity.runOnUiThread(dialog.create()::show);
        });

    }


    /**
     * Runs only on API 23+ and only while write settings are missing. Continue calls startWrite,
     * which posts the settings launch under the WRITE code.
     */
    public static void showWriteSettingsAlert(Activity activity) {
        if (!ATLEAST_M) return;
        if (canWrite(activity)) {
            return;
        }

        AppExecutors.INSTANCE.executeOnMainThread(() -> {

            new android.app.AlertDialog.Builder(activity).setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_writesetting)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_msg_search_write)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialog, which) -> startWrite(activity))
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_not_now, null)
                    .create().show();
        });

    }


    /**
     * Picks the overlay settings intent. On API 23+ it uses the standard per-app overlay page if
     * something resolves it. Otherwise it tries the manufacturer intent from getOverlayIntentOther
     * and sets the history and recents flags if that resolves. Returns null when neither resolves,
     * and startOverdraw then reports false.
     */
    public static Intent getScreenOverlayIntent(Context context) {

        if (ATLEAST_M) {
            Intent intent = getOverlayIntentMarshMallow(context);
            if (isCallable(context, intent)) {
                return intent;
            }
        }

        Intent intent = getOverlayIntentOther(context);
        if (isCallable(context, intent)) {
            // setFlags replaces any flags the manufacturer builder had set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            return intent;
        }
        return null;
    }

    /**
     * On the IO executor, finds the first missing special access in the order overlay, write
     * settings, accessibility, notification listener, and shows only that prompt. Calling it again
     * after each result walks the chain. The runnable only reaches the accessibility dialog's
     * cancel button.
     */
    public static void openOtherPermissionAlert(Activity activity, Runnable runnable) {
         AppExecutors.INSTANCE.executeOnIoThread(() -> {
            if (!canDraw(activity)) {
                showAlertForLockScreenOverlay(activity);
            } else if (!canWrite(activity)) {
                showWriteSettingsAlert(activity);
            } else if (!hasAccessibility(activity)) {
                showAccessibilityDialog(activity, runnable);
            }
            else if (!hasNotification(activity)) {

                showNotificationDialog(activity);

            }
        });


    }


    /**
     * The action string equals Settings.ACTION_MANAGE_OVERLAY_PERMISSION; the package URI opens
     * this app's own entry.
     */
    public static Intent getOverlayIntentMarshMallow(Context context) {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }


    /**
     * The action string equals Settings.ACTION_MANAGE_WRITE_SETTINGS; the package URI targets this
     * app's entry.
     */
    public static Intent getWriteSettingsIntent(Context context) {
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Builds the app details intent for this package with the history and recents flags. If
     * building it throws, a bare app-details intent without data or flags is returned instead, so
     * the result is never null.
     */
    public static Intent getAppSettings(Context context) {

        try {

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            return intent;
        } catch (Exception ignored) {
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        return intent;
    }


    /**
     * Returns false when overlay access is already granted or no overlay screen resolves. true
     * only means the launch was posted to the main thread; an exception thrown inside that task is
     * not caught here.
     */
    public static boolean startOverdraw(Activity activity) {
        if (canDraw(activity)) {
            return false;
        }

        try {
            Intent intent = getScreenOverlayIntent(activity);
            // null means no overlay page resolves on this device.
            if (intent == null) return false;
            AppExecutors.INSTANCE.executeOnMainThread(() -> activity.startActivityForResult(intent, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY));
            return true;
        } catch (Exception exception) {
        }
        return false;

    }

    /**
     * Returns false when write settings are already granted, which includes every release below
     * API 23 because canWrite is true there. Returns true once the launch is posted, even if the
     * launch later fails on the main thread.
     */
    public static boolean startWrite(Activity activity) {
        if (canWrite(activity)) {
            return false;
        }
        try {
            AppExecutors.INSTANCE.executeOnMainThread(() -> activity.startActivityForResult(getWriteSettingsIntent(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE));
            return true;
        } catch (final Exception ignored) {

        }
        return false;
    }

    /**
     * Opens the general battery-optimization list, the fallback behind openBatteryOptimization's
     * dialog. Below API 23 nothing happens, and launch errors are swallowed.
     */
    private static void startBattery(final Activity activity) {
        try {
            if (!ATLEAST_M) {
                return;
            }


            final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivityForResult(intent, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);

        } catch (Exception e) {
        }
    }

    /**
     * Guarded by the full readiness check with checkWriteSettings true. It therefore skips when
     * runtime permissions, write settings and accessibility all hold, even if notification access
     * is off.
     */
    private static void startAppSetting(Activity activity) {

        if (hasAllPermission(activity, true)) {
            return;
        }


        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            try {
                activity.startActivityForResult(getAppSettings(activity), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
            } catch (final Exception ignored) {

            }
        });
    }

    /**
     * Explains each permission in an expandable list before asking. Continue calls
     * requestSplashPermissions, skip calls start, and cancel only closes. The storage section
     * exists only below API 33, matching getAllPermissions, and starts expanded. The dialog is
     * built on the calling thread; only show() is posted to the UI thread.
     */
    public static void showReadMoreDialog(final Activity activity, final SplashCallback callback) {

        final View customView = activity.getLayoutInflater().inflate(R.layout.inclide_layout_permission, null);

        int resource = R.layout.layout_parent_perm;
        int itemResource = R.layout.layout_child_perm;
        final ExpandableLayout el = customView.findViewById(R.id.el);

        // The renderer binds Permission parents (title and icon) and Integer children (a string
        // resource id for the description). The arrow follows isExpanded both when first drawn and
        // on each toggle.
        el.setRenderer(resource, itemResource, new ExpandableLayout.Renderer<Permission, Integer>() {

            @Override
            public void renderParent(View view, Permission model, boolean isExpanded, int parentPos) {
                ((TextView) view.findViewById(R.id.tvParent)).setText(model.textId);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(model.iconId);
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);

            }

            @Override
            public void renderChild(View view, Integer model, int parentPos) {

                ((TextView) view.findViewById(R.id.tvChild)).setText(model);
            }

            @Override
            public void updateState(int parentPos, boolean isExpanded, View view) {
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
            }
        });

        // One variable is reused, but each block assigns a new Section before addSection, so
        // sections already added are not changed.
        ExpandableLayout.Section<Permission, Integer> section;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            section = new ExpandableLayout.Section<>();
            section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_storage, R.drawable.ic_folder_black_24dp);
            section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_storage;
            section.expanded = true;
            el.addSection(section);
        }


        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_phone, R.drawable.ic_call_black_24dp);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_phone;
        el.addSection(section);


        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_location, R.drawable.ic_place_black_24dp);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_location;
        el.addSection(section);

        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_contact, R.drawable.ic_contacts_black_24dp);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_contact;
        el.addSection(section);

        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_camera, R.drawable.ic_camera_alt_black_24dp);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_camera;
        el.addSection(section);

        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_writesetting, R.drawable.ic_settings_applications_black_24dp);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_writesetting;
        el.addSection(section);

        section = new ExpandableLayout.Section<>();
        section.parent = new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_accessibility, R.drawable.ic_accessibility_new);
        section.children = com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_accessibility_lock;
        el.addSection(section);


        activity.runOnUiThread(new AlertDialog.Builder(activity).setView(customView)
                .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_dialog_title)
                .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_continue, (dialog, which) -> callback.requestSplashPermissions())
                .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null)
                .setNeutralButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_skip, (dialog, which) -> callback.start())
                .create()::show);


    }

    /**
     * From API 22 on, overlay access is reported as granted without any query. Below that, the
     * overlay app op is read through reflection on checkOpNoThrow with the calling uid and this
     * package. Only MODE_ALLOWED counts as granted, and any reflection failure is printed and
     * treated as granted.
     */
    public static boolean canDraw(Context context) {
        Context appContext = context.getApplicationContext();
        if (ATLEAST_LM) {
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {


            AppOpsManager manager = (AppOpsManager) appContext
                    .getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method dispatchMethod = AppOpsManager.class.getMethod("checkOpNoThrow",
                        new Class[]{Integer.TYPE, Integer.TYPE, String.class});

                dispatchMethod.setAccessible(true);

                // 24 is the system alert window app op
                int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(),
                        appContext.getPackageName());
                // Every mode other than MODE_ALLOWED counts as not allowed.
                return (mode == AppOpsManager.MODE_ALLOWED);

            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {

            return getScreenOverlayIntent(context) == null;
        }
    }

    /**
     * Chooses a manufacturer-specific overlay screen by a case-insensitive match on
     * Build.MANUFACTURER; unknown manufacturers get null. getScreenOverlayIntent still runs the
     * result through isCallable before use.
     */
    public static Intent getOverlayIntentOther(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            return Huawei.overlay(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
            return Meizu.getOverlay(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            return Oppo.getOverlay();
        } else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            return Xiaomi.getOverlay(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("zte")) {
            return ZTE.getOverlay();
        }
        return null;
    }


    /**
     * True only when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the flag
     * that implicit startActivity resolution uses. A null intent or a PackageManager exception
     * gives false.
     */
    public static boolean isCallable(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return !list.isEmpty();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties.get(String). The
     * Class object is passed as receiver, which a static method ignores. Any failure returns
     * "1.0", which one manufacturer switch below maps to the app details page.
     */
    public static String getVersion(String property) {
        try {

            Class<?> setClass = Class.forName("android.os.SystemProperties");
            Method method = setClass.getDeclaredMethod("get", String.class);
            return (String) method.invoke(setClass, property);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (Exception e) {
        }
        return "1.0";
    }

    /**
     * Result of checkPermission. ASK means a system request can still be shown. DISABLE means the
     * user refused for good and only app settings can grant it. PERMITTED means granted, or a
     * release below API 23.
     */
    public enum PermissionState {
        ASK,
        DISABLE,
        PERMITTED;
    }

    /**
     * The flag's meaning depends on the caller. From onWallpaperPermission it is true when a
     * request or settings screen was launched; from hasAllPermissionEnabled it is true when every
     * listed permission is granted.
     */
    public interface CallbackPermission {
        void onAllowed(boolean asked);
    }

    /**
     * Actions behind showReadMoreDialog's buttons: requestSplashPermissions on continue, start on
     * skip.
     */
    public interface SplashCallback {
        void requestSplashPermissions();

        void start();
    }

    /**
     * Each flow uses its own request code so the activity can route results. Keep the values
     * distinct.
     */
    public interface IOnPermissionActivity {


         int REQUEST_CODE_PERMISSIONS_WALL = 985;
         int REQUEST_CODE_PERMISSIONS_LOCATION = 984;
         int REQUEST_CODE_PERMISSIONS_BATTERY = 113;
         int REQUEST_CODE_PERMISSIONS_ALL = 987;
         int REQUEST_CODE_PERMISSIONS_CHECK = 991;
         int REQUEST_CODE_PERMISSIONS_NOTIFICATION_LOCK = 990;
         int REQUEST_CODE_PERMISSIONS_LOCK = 989;
         int REQUEST_CODE_PERMISSIONS_APPSETTING = 998;
         int REQUEST_CODE_PERMISSIONS_OVERLAY = 993;
         int REQUEST_CODE_PERMISSIONS_WRITE = 994;
         int REQUEST_CODE_PERMISSIONS_ALL_NOLOCK = 986;
         int REQUEST_CODE_PERMISSIONS_SEARCH = 988;
         int REQUEST_CODE_PERMISSIONS_ACCESSIBILITY = 996;
         int REQUEST_CODE_PERMISSIONS_NOTIFICATION = 997;
         int REQUEST_CODE_PERMISSIONS_POST_NOTY = 992;

        boolean onActivityResultHandle(int requestCode, int resultCode, Intent data);

        boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Parent model for one expandable section, holding a string resource for the title and a
     * drawable resource for the icon.
     */
    private static class Permission {
        public final int textId;
        public final int iconId;

        public Permission(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }


    public static class Huawei {

        /**
         * Reads the UI version property and shortens three known prefixes to the tags e3, e4 and
         * e5. Any other value, including the "1.0" read-failure fallback, passes through
         * unchanged.
         */
        public static String getEmui() {
            String version = getVersion("ro.build.version.emui");
            if (version.startsWith("EmotionUI_3")) {
                version = "e3";
            } else if (version.startsWith("EmotionUI_4")) {
                version = "e4";
            } else if (version.startsWith("EmotionUI_5")) {
                version = "e5";
            }
            return version;
        }

        /**
         * Tag e3 opens the launch activity of the system manager package;
         * getLaunchIntentForPackage gives null if that package is absent. "1.0" opens app details.
         * e4, e5 and any other value open the permission manager activity.
         */
        public static Intent overlay(Context context) {
            switch (getEmui()) {
                case "e3":
                    return systemMngrIntent(context);
                case "1.0":
                    return PermissionUtils.getAppSettings(context);
                case "e5":
                default:
                    return perIntent();
            }
        }

        private static Intent systemMngrIntent(Context context) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            return intent;
        }

        /**
         * Explicit component intent for the startup app list in the system manager package.
         */
        public static Intent startupListIntent() {
            Intent intent = new Intent();
            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            return intent;
        }

        private static Intent perIntent() {
            Intent intent = new Intent();
            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            return intent;
        }


    }

    public static class Xiaomi {
        /**
         * Version "V5" opens the standard app details page. Every other value, V8 included, opens
         * the permission editor with this package name as an extra.
         */
        public static Intent getOverlay(Context context) {
            String version = getVersion("ro.miui.ui.version.name");
            switch (version) {
                case "V5":
                    return appInfoDetail(context);
                case "V8":
                    return permEditor(context);
                default:
                    return permEditor(context);
            }

        }

        public static Intent appInfoDetail(Context context) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        }

        private static Intent permEditor(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(0);

            intent.putExtra("extra_pkgname", context.getPackageName());
            return intent;
        }
    }

    public static class Meizu {
        /**
         * Action-based intent with this package name as an extra; it applies no version check.
         */
        public static Intent getOverlay(final Context context) {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            return intent;
        }
    }

    public static class Oppo {
        /**
         * Only a ROM version starting with "V3" gets the explicit floating-window list. Any other
         * version returns null, which makes getScreenOverlayIntent return null.
         */
        public static Intent getOverlay() {
            String version = getVersion("ro.build.version.opporom");
            if (version.startsWith("V3")) {
                Intent intent = new Intent();
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
                return intent;
            }
            return null;
        }
    }

    public static class ZTE {

        /**
         * Action-only intent with no package extra; isCallable decides whether it is used.
         */
        public static Intent getOverlay() {
            Intent intent = new Intent();
            intent.setAction("com.zte.heartyservice.intent.action.startActivity.PERMISSION_SCANNER");
            return intent;
        }
    }
}
