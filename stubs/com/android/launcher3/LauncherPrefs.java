/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;

/** The launcher's preference file: the app's own, which Reset wipes. */
public class LauncherPrefs {
    public static final String PREFS_FILE = "com.welrovan.smart.android.beta.prefs";

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
