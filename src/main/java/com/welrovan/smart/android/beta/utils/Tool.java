/*
 * Static helpers for the screens: dp-to-pixel conversion, turning a drawable into a bitmap, and
 * network, notification-listener and package checks. It also opens the social links of the
 * settings. The link helpers start the installed app's launch screen and otherwise open a web
 * address with ACTION_VIEW. When no activity can handle that address, the call quietly does
 * nothing.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.app.NotificationManagerCompat;

import com.welrovan.smart.android.beta.common.ExtensionKt;

/**
 * Small helpers shared by the screens: unit conversion, bitmaps, package and permission checks,
 * and the social links of the settings.
 */
public final class Tool {

    private Tool() {
    }

    public static int dp2px(int dp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int dp2px(int dp, Context context) {
        return dp2px(dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap-backed drawable hands back its own bitmap; other drawables are drawn into a new
        // one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and a bitmap needs at least 1x1, so such
        // drawables are drawn into a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap, so the drawable fills all of it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isNetworkAvailable(Context context) {
        return ExtensionKt.isNetworkAvailable(context);
    }

    /** Whether this app may read notifications (its notification listener is enabled). */
    public static boolean isNotificationEnabled(Context context) {
        // Checks the list of enabled notification listeners, not whether the app may post
        // notifications.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Flags 0 asks for no extra details; a missing package throws NameNotFoundException, which
        // is read as not installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openFacebookApp(Activity activity) {
        openPackage(activity, "com.facebook.katana", "https://www.facebook.com/");
    }

    public static void openFbInBrowser(Activity activity) {
        openUrl(activity, "https://www.facebook.com/");
    }

    public static void openInsta(Activity activity) {
        openPackage(activity, "com.instagram.android", "https://www.instagram.com/");
    }

    public static void openYoutube(Activity activity) {
        openPackage(activity, "com.google.android.youtube", "https://www.youtube.com/");
    }

    public static void openWA(Activity activity) {
        openPackage(activity, "com.whatsapp", "https://www.whatsapp.com/");
    }

    /** The app's own launch screen when it is installed, otherwise its web address. */
    private static void openPackage(Activity activity, String packageName, String url) {
        // Null when the package is not installed or has no launcher entry; in both cases the web
        // page opens instead.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            openUrl(activity, url);
        }
    }

    private static void openUrl(Activity activity, String url) {
        try {
            // When no activity handles the link, nothing happens and no error is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
