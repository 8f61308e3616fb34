/*
 * Checks whether the given activity already holds a set of runtime permissions, in two variants: a
 * full set and a smaller set without READ_PHONE_STATE. Both checks walk a list chosen by
 * PermissionUtils.ATLEAST_T and stop at the first missing entry. In the smaller set, and in the
 * full set when asked, fine location may fall back on coarse location.
 */
package com.welrovan.smart.android.beta.utils;

import android.Manifest;
import android.app.Activity;

public class SplashHelper {
    private Activity activity;
    private boolean requestFirstTime = false;

    private static String[] getAllPermissions() {
        String[] permission;
        // When ATLEAST_T holds, POST_NOTIFICATIONS takes the place of both external-storage
        // permissions.
        if (PermissionUtils.ATLEAST_T) {
            permission = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permission = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permission;
    }

    /**
     * Same lists as getAllPermissions(), minus READ_PHONE_STATE.
     */
    private static String[] getAllPermissionsNoLock() {
        String[] permission;
        if (PermissionUtils.ATLEAST_T) {
            permission = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permission = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permission;
    }

    /**
     * The activity is used for every permission lookup.
     */
    public SplashHelper(Activity activity) {
        this.activity = activity;
    }

    private boolean hasNoLockPermission() {
        // When ATLEAST_M is false, every check passes without asking PermissionUtils.
        if (!PermissionUtils.ATLEAST_M) {
            return true;
        }
        for (String permission : getAllPermissionsNoLock()) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                // A missing fine location is accepted when coarse location is granted. Example:
                // fine denied, with coarse and all others granted, gives true; fine and coarse
                // both denied gives false at the first entry.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    private boolean hasAllPermission(boolean lock) {
        if (!PermissionUtils.ATLEAST_M) {
            return true;
        }
        for (String permission : getAllPermissions()) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                // The coarse-location fallback applies only when lock is true. With lock false a
                // missing fine location fails the check, and a missing READ_PHONE_STATE fails it
                // either way.
                if (lock) {
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            continue;
                        }
                    }
                }
                return false;
            }
        }
        return true;
    }



    public void onActivityResult(int requestCode) {
    }

    public void onRequestPermissionsResult(int requestCode) {

    }
}
