package com.welrovan.smart.android.beta.config;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Default home app checks: whether this app answers the HOME intent by default, and the system
 * screens that let the user choose it.
 */
public class HomeUtils {
    private static final String TAG = "HomeUtils";
    public static final int REQUEST_HOME_ROLE = 7001;

    /**
     * True when the HOME intent resolves by default to an activity of this package. With no
     * default chosen the system resolves to its chooser, so this is false.
     */
    public static boolean isDefaultSet(Context context) {
        if (context == null) return false;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Lets the user make {@code home} the default home app: the home role request on API 29+,
     * else the system's home settings, else the HOME chooser. {@code from} is the screen asking;
     * the role result returns to it.
     */
    public static void selectHome(Activity activity, Class<?> from, ComponentName home) {
        if (activity == null) return;
        Log.d(TAG, "select home " + home + " from " + (from == null ? "?" : from.getSimpleName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                try {
                    activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_HOME_ROLE);
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "role request failed", e);
                }
            }
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            return;
        } catch (Exception e) {
            Log.w(TAG, "no home settings screen", e);
        }
        try {
            Intent chooser = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(chooser, null));
        } catch (Exception e) {
            Log.w(TAG, "no home chooser", e);
        }
    }

    /**
     * Clears this package's stored preferred activities, so a stale choice no longer hides the
     * system's home chooser.
     */
    public static void cleanHome(Activity activity) {
        if (activity == null) return;
        try {
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "clean home failed", e);
        }
    }
}
