/*
 * Holds process-wide static flags, grid sizes and launch state that other launcher code reads and
 * writes directly, plus two start-up entry points. initAllProcess loads AppSettings, copies its
 * analytics and crash choices into LAUNCHER_SEND_STATS and LAUNCHER_SEND_CRASH, and installs crash
 * handling. initAppProcess reads LAUNCHER_SEND_STATS to decide on Firebase Analytics, so it only
 * honours the saved setting when initAllProcess has run first. The ad gates combine consent, API
 * level, the AdMob-loaded flag and time since appLaunchTime.
 */
package com.welrovan.smart.android.beta;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.common.CustomExceptionHandler;
import com.welrovan.smart.android.beta.dytheme.api.ApiService;
import com.welrovan.smart.android.beta.settings.AppSettings;

import java.io.File;

public class SharedValues {
    public static boolean mShouldReloadSearch = false;
    public static boolean consentGranted = false;
    public static boolean adMobLoaded = false;

    public static boolean LAUNCHER_SEND_STATS = true;
    public static boolean LAUNCHER_SEND_CRASH = true;

    public final static boolean ENABLE_GAME_ZOP = true;
    /**
     * Fixed once at class load from the device API level (6.0 and up); it gates analytics setup in
     * initAppProcess.
     */
    public final static boolean ENABLE_GOOGLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public final static boolean ENABLE_NEWS_YS_LINK = true;
    public final static boolean ENABLE_NEWS_FEED_ON_LEFT = true;

    public static boolean ENABLE_NEWS_FEED_ON_LEFT() {
        return true;
    }

    public final static boolean ENABLE_TRENDS_API = true;

    public static boolean LAUNCHER_SEND_CRASH() { return LAUNCHER_SEND_CRASH; }

    public static boolean LAUNCHER_SHOW_ADS() {
        // Both conditions must hold; consentGranted starts false, so ads stay off until some
        // caller sets it.
        return consentGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean SHOW_ADMOB() {
        // Adds two gates to LAUNCHER_SHOW_ADS: AdMob must be loaded and more than 5000 ms must
        // have passed since appLaunchTime, so at 4900 ms this is false and at 5100 ms true.
        return LAUNCHER_SHOW_ADS() && adMobLoaded && (System.currentTimeMillis() - appLaunchTime > 5000);
    }
    /**
     * Launch time in epoch milliseconds, visible within the package and read by SHOW_ADMOB and
     * sinceLaunch.
     */
    static long appLaunchTime;

    public static long sinceLaunch() {
        // Integer division truncates to whole seconds, so 12999 ms since launch gives 12.
        return (System.currentTimeMillis() - appLaunchTime) / 1000;
    }

    public static boolean showGameZop(Context context) {
        SharedPreferences pref = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE);
        // A missing key defaults to true, so the feature is shown until remote config stores
        // false.
        return pref.getBoolean("enable", true);
    }

    public static void initAppProcess(Application application) {
        if (application == null) return;

        // The country check answers through a callback; initDy runs only when it reports true.
        Crash.checkCountry(application.getApplicationContext(), result -> {
            if (result) {
                ApiService.INSTANCE.initDy(application.getApplicationContext());
            }
        });
        // An exception from getInstance is swallowed, leaving Crash.mFirebaseAnalytics at whatever
        // value it had before.
        if (LAUNCHER_SEND_STATS && ENABLE_GOOGLE) {
            try {
                Crash.mFirebaseAnalytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
            } catch (Exception ignored) {
            }
        }
    }

    public static void initAllProcess(Application application, boolean enableCrash) {
        if (application == null) return;
        // AppSettings must be initialised here before AppSettings.get() is called below.
        AppSettings.init(application.getApplicationContext());

        LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();
        LAUNCHER_SEND_CRASH = AppSettings.get().getCrash();
        try {
            // The same private crash directory is handed to both Crash.onStart and the
            // uncaught-exception handler.
            File dir = new File(application.getFilesDir(), "CMM2_crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if(enableCrash)
                Crash.onStart(application.getApplicationContext(), dir, application.getString(R.string.version_name));

            // The instanceof check keeps a second call from installing another handler; any
            // exception in this block is swallowed, leaving crash handling partly or wholly unset.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(application.getApplicationContext(), dir.getAbsolutePath(), application.getString(R.string.version_name)));
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean mShouldRestart = false;

    public static int numRows = 5;
    public static int numColumns = 5;

    public static int baseAllAppsIconSizeBase = 56;
    public static float baseAllAppsTextSize = 14f;
    public static float basePaddingIcon = 40f;

    public static int allAppsNumRows = 5;
    public static int allAppsNumCols = 5;
    public static int mBaseAllAppsNumRows = 5;
    public static int mBaseAllAppsNumCols = 5;
    public static int mBaseNumRows = 5;
    public static int mBaseNumColumns = 5;

    public static boolean mShouldUpdateGrid = false;

    public static Uri getCMMSearchUri(String query) {
        // The query is URL-encoded before being appended after kw=, so "a b" is sent as "a%20b".
        String url = "http://search.example/yhs.php?c=YOUR_PARTNER_ID&surl=https://launcher.example&kw=";
        return Uri.parse(url + Uri.encode(query));
    }

    public static boolean isAppFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        // With no stored value this returns true, so a fresh install counts as a first launch
        // until setAppFirstLaunch stores false.
        return prefs.getBoolean(context.getString(R.string.pref_key__first_start), true);
    }

    public static void setAppFirstLaunch(Context context, boolean isFirst) {
        SharedPreferences prefs = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putBoolean(context.getString(R.string.pref_key__first_start), isFirst).apply();
    }
}
