/*
 * Reads the version name of the device's current WebView package and checks its major number
 * against 88. initCurrentWebViewVersion tries WebViewCompat first, falls back to reflection
 * through getWebViewVersion, and returns an empty string on failure. The two boolean checks parse
 * the text before the first dot.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.webkit.WebViewCompat;

public class WebViewUtils {

    /**
     * Compared with the integer major version, the part before the first dot.
     */
    private static final int MIN_SUPPORTED_WEBVIEW_VERSION = 88;

    /**
     * Prefers the WebView package versionName, then WebView.getCurrentWebViewPackage by
     * reflection. Returns an empty string if neither gives a value.
     */
    public static String initCurrentWebViewVersion(Context context) {

        try {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);


            if (webViewPackage != null && webViewPackage.versionName != null) {
                return webViewPackage.versionName;
            }

            String currentWebViewVersion = getWebViewVersion();
            // Turns null into "", so callers can call equals or isEmpty without a null check.
            return currentWebViewVersion != null ? currentWebViewVersion : "";

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: "120.0.6099.43" gives 120, which is at least 88, so true. "87.0.1" gives false. A
     * null version gives false, and so does a non-numeric prefix, whose NumberFormatException is
     * caught.
     */
    public static boolean isWebViewVersionValid() {
        try {
            String currentWebViewVersion = getWebViewVersion();
            if (currentWebViewVersion != null) {
                int webMajorVersion = Integer.parseInt(currentWebViewVersion.split("\\.")[0]);
                if (webMajorVersion >= MIN_SUPPORTED_WEBVIEW_VERSION) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Performs the same major-version comparison as isWebViewVersionValid.
     */
    public static boolean disableWebDirectory() {
        try {
            String currentWebViewVersion = getWebViewVersion();
            if (currentWebViewVersion != null) {
                int webMajorVersion = Integer.parseInt(currentWebViewVersion.split("\\.")[0]);
                if (webMajorVersion >= MIN_SUPPORTED_WEBVIEW_VERSION) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The current WebView package's versionName (API 26+). Any reflection failure returns null.
     */
    private static String getWebViewVersion() {
        try {
            final Class<?> webView = Class.forName("android.webkit.WebView");
            // The method is static, so it is invoked with a null target. Where it does not exist,
            // getMethod throws and the catch returns null.
            PackageInfo info = (PackageInfo) webView.getMethod("getCurrentWebViewPackage").invoke(null);
            return info != null ? info.versionName : null;
        } catch (Exception e) {
            return null;
        }
    }
}
