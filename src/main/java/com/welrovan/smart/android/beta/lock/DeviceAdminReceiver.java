package com.welrovan.smart.android.beta.lock;

/**
 * Device-admin component of the launcher. Below API 28 the lock gesture (LauncherAction
 * ACTION_LOCK) locks the screen through DevicePolicyManager.lockNow, which needs this admin to be
 * active; its only policy is force-lock (res/xml/device_admin.xml).
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
