/*
 * Provides Context helpers for process identity, per-process WebView setup, display configuration,
 * connectivity and package flags. Most of these catch failures and return a fallback, either false
 * or an empty string, instead of throwing. isMainProcess builds on getCurrentProcessName, and
 * disableWebDirectory uses the same comparison with the package name.
 */
package com.welrovan.smart.android.beta.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Process
import android.util.Log
import android.webkit.WebView

val Context.isMainProcess: Boolean get() {
    return try {
        // Only the default process has a name equal to the package name. An empty name from a
        // lookup failure also gives false.
        getCurrentProcessName() == packageName
    } catch (e: Throwable) {
        false
    }
}

fun Context.getCurrentProcessName(): String {
    return try {
        // On API 28+ the name comes from Application directly. Older versions scan the running
        // processes for this pid and return "" when there is no match or the lookup throws.
        if (SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        } else {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == Process.myPid()) {
                    Log.d("ProcessName", processInfo.processName)
                    return processInfo.processName
                }
            }
            return ""
        }
    } catch (e: Exception) {
        ""
    }
}

fun Context.disableWebDirectory() {
    if (SDK_INT < Build.VERSION_CODES.P) {
        return
    }
    try {
        val processName: String? = Application.getProcessName()
        // WebView is disabled in every process whose name differs from the package, which leaves
        // the main process untouched.
        if (processName != null && processName != packageName) {
            WebView.disableWebView()
        }
    } catch (_: Throwable) {
    }
}

fun Context.isDarkTheme(): Boolean {
    // Kotlin infix and binds tighter than ==, so the night bits are masked out before they are
    // compared.
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

fun Context.dip2px(dpValue: Float): Int {
    val scale = this.resources.displayMetrics.density
    // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.625 gives 26.25
    // + 0.5 = 26.75, which becomes 26.
    return (dpValue * scale + 0.5f).toInt()
}

fun Context.isTablet(): Boolean {
    // Both the large and xlarge size buckets count as a tablet.
    return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

fun Context.isNetworkAvailable(): Boolean {
    try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // On API 23+ only the active network is checked, and only a cellular, Wi-Fi or ethernet
        // transport counts as available.
        if (SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val nc = cm.getNetworkCapabilities(network) ?: return false
            return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            ) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            // Before API 23, any network that reports itself as connected is enough.
            val allNetworks = cm.allNetworks
            for (network in allNetworks) {
                if (network == null) continue
                val networkInfo = cm.getNetworkInfo(network)
                if (networkInfo != null && networkInfo.isConnected) {
                    return true
                }
            }
        }
    } catch (ignored: Exception) {
    }
    return false
}

fun Context.isSystemApp(packageName: String): Boolean {
    return try {
        val info: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
        (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    } catch (ignored: Exception) {
        false
    }
}
