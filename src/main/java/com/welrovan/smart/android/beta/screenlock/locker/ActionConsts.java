/*
 * Collects the intent action strings for system authentication success, failure and error, for
 * enabling, disabling and reloading the lock, and for reloading the locale, plus a keyguard name.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

public interface ActionConsts {
    String ACTION_SYSTEM_AUTH_SUCCESS = "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS";
    String ACTION_SYSTEM_AUTH_FAILED = "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_FAILED";
    String ACTION_SYSTEM_AUTH_ERROR = "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR";

    /**
     * These three lock actions share a prefix naming ScreenRecieverService, unlike the
     * authentication and locale actions.
     */
    String ACTION_LOCK_ENABLED = "com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE";
    String ACTION_LOCK_DISABLED = "com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE";
    String ACTION_RELOAD_LOCK = "com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD";

    String ACTION_RELOAD_LOCALE = "com.welrovan.smart.android.beta.lock_action.ACTION_RELOAD_LOCALE";

    String KEYGUARD_NAME = "GESTURE_LOCK_KEYGAURD";
}
