/*
 * Wraps the wallpaper picker so that, below Android 13, it only calls init() once
 * READ_EXTERNAL_STORAGE is granted. onCreate either calls init() directly or shows an explanation
 * dialog that hands off to PermissionUtils. The grant can come back through
 * onRequestPermissionsResult or through onResume via the permissionRequested flag, and both paths
 * recheck the real permission before calling init(). Once the picker sets a result, the activity
 * goes back to the home screen and closes.
 */
package com.welrovan.smart.android.beta;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.wallpaperpicker.WallpaperPickerActivity;

public class WallpaperActivity extends WallpaperPickerActivity {
    /**
     * Set after a full grant from PermissionUtils so the next onResume rechecks the permission
     * once.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onSetResult() {
        // Setting a result does not just finish; open() brings the home screen forward and then
        // finishes.
        open();
    }

    public void requestPermission() {
        // Below API 23 it returns without showing any dialog.
        if (!PermissionUtils.ATLEAST_M) return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.permission_dialog_title_other);
        alertBuilder.setMessage(R.string.permission_desc_storage);
        alertBuilder.setPositiveButton(R.string.btn_continue, (dialog, which) -> {
            PermissionUtils.onWallpaperPermission(WallpaperActivity.this,
                    new PermissionUtils.CallbackPermission() {
                        @Override
                        public void onAllowed(boolean fully) {
                            if (fully) {
                                // Only a full grant sets the flag; a partial grant leaves onResume
                                // doing nothing.
                                permissionRequested = true;
                            }
                        }
                    });
        });
        // Declining closes the picker without calling init().
        alertBuilder.setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish());

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before checking, so each grant triggers at most one check here.
        if (permissionRequested && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = false;
            if (ContextCompat.checkSelfPermission(WallpaperActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // The user went through the flow but the permission is still missing, so the
                // picker closes.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        updateThemeMode(false);
        super.onCreate(savedInstanceState);

        // The dialog is needed only below API 33, on API 23 or higher, and while the permission is
        // not yet granted; every other case starts the picker immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermissionUtils.ATLEAST_M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(WallpaperActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Clearing the flag stops onResume from calling init() a second time for the same
                // grant.
                permissionRequested = false;
                init();
            }
        }
    }

    private void open() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // First tries a home intent limited to this package; if that throws, it retries with the
        // explicit Launcher component, and finally always finishes this activity, even if the
        // retry throws.
        i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        try {
            i.setPackage(getPackageName());
            startActivity(i);
        } catch (Exception e) {
            i.setComponent(new ComponentName(getApplicationContext(), Launcher.class));
            startActivity(i);
        } finally {
            finish();
        }
    }

}
