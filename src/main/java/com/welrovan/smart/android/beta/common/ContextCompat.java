package com.welrovan.smart.android.beta.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * ContextCompat.registerReceiver with its export flags, as androidx core 1.9+ has it; the build
 * uses core 1.6.0, which lacks it. Files that need it import this class instead of
 * androidx.core.content.ContextCompat until core is raised.
 */
public final class ContextCompat {
    public static final int RECEIVER_VISIBLE_TO_INSTANT_APPS = 0x1;
    public static final int RECEIVER_EXPORTED = 0x2;
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    private ContextCompat() {
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.registerReceiver(receiver, filter, null, null, flags & RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }
        if ((flags & RECEIVER_NOT_EXPORTED) != 0) {
            // Before 8.0 a permission only this app holds keeps other apps' broadcasts out.
            return context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        return context.registerReceiver(receiver, filter);
    }
}
