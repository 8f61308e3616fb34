/*
 * Thin static wrappers that forward permission checks, permission-rationale queries and
 * system-service lookups to the given activity or notification listener, and build a
 * NotificationChannel from its three constructor arguments. Each method returns the framework
 * call's result unchanged, and none of them holds state.
 */
package com.welrovan.smart.androidx.apps;

import android.app.NotificationChannel;

import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.screenlock.BaseNotificationListener;
import com.welrovan.smart.android.beta.weather.WeatherActivity;

public final class ApiModelHelper {
    public static boolean shouldShowPermissionRationale(WeatherActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static int checkSelfPermission(WeatherActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * There are two overloads because the context parameter types differ. Both return the service
     * as Object, so callers must cast it to the class they asked for.
     */
    public static Object getSystemService(PasscodeActivity context, Class serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static Object getSystemService(BaseNotificationListener context, Class serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
