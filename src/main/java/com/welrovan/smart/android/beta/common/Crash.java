/*
 * Collects device and app details into plain-text reports, posts them as JSON to a crash endpoint,
 * and forwards screen and theme events to Firebase Analytics once an instance has been set. Saved
 * crash files flow from onStart to findLatestCrashFile, then postContent, then sendCrashV2.
 * sendCrashV2 posts through Retrofit/OkHttp, or on API 21 and below through sendCrashLegacyV2 on
 * its own thread. Non-fatal reports skip the file and go straight to sendCrashV2. The static
 * lastCrash and the "crash" preferences file throttle postContent, and getUserid caches one
 * per-install id in memory and in a private file.
 */
package com.welrovan.smart.android.beta.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class Crash {

    /**
     * Epoch millis of the last send started by postContent or confirmed by a successful response;
     * 0 means it has not yet been loaded from the "time" preference in this process.
     */
    private static long lastCrash = 0;
    /**
     * Name of the id file under getFilesDir(); the same String constant is also the monitor that
     * getUserid locks on.
     */
    private static final String USER_FILE = "user.lock";
    /**
     * In-memory copy of the install id, filled on the first getUserid call and returned directly
     * after that.
     */
    private static String sID = null;
    /**
     * Set from outside this class; while it is null, the log methods only write to Logcat or do
     * nothing at all.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The same bundle is logged twice: once under event name event and once under the item id
     * itemId itself.
     */
    public static void logEventTheme(String event, String source, String itemId) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", itemId);
            bundle.putString("source", source);
            mFirebaseAnalytics.logEvent(event, bundle);
            mFirebaseAnalytics.logEvent(itemId, bundle);
        }
    }


    /**
     * Sends an event named by the screen string, with the caller's simple class name and code as
     * source; without analytics it writes both to Logcat, using the class name as the tag.
     */
    public static void logScreenView(String screen, String code, Class<?> cls) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, cls.getSimpleName());
            bundle.putString("source", code);
            mFirebaseAnalytics.logEvent(screen, bundle);
        } else {
            Log.d(cls.getSimpleName(), "logScreenView:" + screen + " =>" + code);
        }
    }

    /**
     * Works like the String overload, but the event name is the constant's name(), so renaming a
     * Screens constant changes the recorded event name; the Logcat fallback leaves out code.
     */
    public static void logScreenView(Screens screen, String code, Class<?> cls) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, cls.getSimpleName());
            bundle.putString("source", code);
            mFirebaseAnalytics.logEvent(screen.name(), bundle);
        } else {
            Log.d(cls.getSimpleName(), "logScreenView:" + screen);
        }
    }

    /**
     * Callback for checkCountry; reload receives the loaded flag that loadCountry passes back.
     */
    public interface ApiCallback {
        void onLoaded(boolean reload);
    }

    /**
     * Starts the country load through TrendsApiFactory and hands the returned JSON to
     * GameZopUtils.loadJSON. The isRunning flag only stops calls made without a callback: a call
     * with a null callback returns at once while a load runs, but a call with a callback always
     * starts another load.
     */
    public static void checkCountry(final Context context, final ApiCallback callback) {
        if (GameZopUtils.isRunning && (callback == null)) {
            return;
        }
        GameZopUtils.isRunning = true;
        TrendsApiFactory.INSTANCE.loadCountry(context, (loaded, json) -> {
            // The flag is cleared before loadJSON runs, so a later checkCountry can start even if
            // loading the JSON throws.
            GameZopUtils.isRunning = false;
            GameZopUtils.loadJSON(context, json);
            if (callback != null) {
                callback.onLoaded(loaded);
            }
        });

    }

    /**
     * Passes null content, which makes postContent read the newest recent file itself and send it
     * only if the file mentions this version.
     */
    public static void onStart(final Context context, final File path, final String version) {
        File file = findLatestCrashFile(path);
        if (file != null) {
            postContent(context, null, file, version);
        } else {
            Log.i("onStart", "File not found");
        }
    }


    /**
     * Orders files by lastModified, newest first, so index 0 is the most recent.
     */
    private static final Comparator<File> comparator = (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified());

    /**
     * Returns the most recently modified entry of path that is under 12 hours old (43,200,000 ms).
     * It returns null when path is missing, is not a directory, is empty, holds only older
     * entries, or listing throws. For entries modified 1 h, 5 h and 20 h ago, the 20 h one is
     * dropped and the 1 h one is returned; subdirectories are not filtered out.
     */
    public static File findLatestCrashFile(File path) {
        if (path.exists() && path.isDirectory()) {
            try {
                File[] files = path.listFiles();
                if (files != null && files.length > 0) {
                    List<File> list = new ArrayList<>();
                    for (File file : files) {
                        if (System.currentTimeMillis() - file.lastModified() < DateUtils.HOUR_IN_MILLIS * 12) {
                            list.add(file);
                        }
                    }
                    if (list.size() > 1) {
                        Collections.sort(list, comparator);
                        return list.get(0);
                    } else if (list.size() == 1) {
                        return list.get(0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }


    /**
     * Reads the file as UTF-8 into one buffer and returns the text, or null when file is null or
     * an IOException occurs.
     */
    public static String readCrashFile(Context context, File file) {
        if (file == null) return null;
        String text = null;
        try {

            InputStream is = new FileInputStream(file.getAbsolutePath());

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * A non-empty content wins and file is never read. In that case the version check below is
     * skipped, and file is used only for deletion after a successful send.
     */
    public static void postContent(final Context context, String content, @Nullable final File file, String version) {
        // The file is read only when content is null or empty. A missing file returns early, and a
        // file that reads as null or empty is deleted so that onStart does not pick it again.
        if (content == null || content.isEmpty()) {
            if (file == null || !file.exists()) return;
            content = readCrashFile(context, file);
            if (content == null || content.isEmpty()) {
                file.delete();
                return;
            }
            // A file from another app version is kept but not sent. With version "2.1", the
            // content must contain "Version: 2.1", which is the line addInformation writes.
            String currentVersion = "Version: " + version;
            if (!content.contains(currentVersion)) {
                return;
            }
        }

        // lastCrash is loaded from preferences once per process, so the throttle still holds after
        // the app restarts following a crash.
        if (lastCrash == 0) {
            SharedPreferences pref = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
            lastCrash = pref.getLong("time", 0);
        }

        // Allows at most one send per 10 seconds: with lastCrash at T, a call at T+4 s returns and
        // a call at T+11 s proceeds. Because lastCrash is set before sending, a failed send still
        // blocks further sends for 10 s in this process.
        if (System.currentTimeMillis() - lastCrash < 10000) {
            return;
        }
        lastCrash = System.currentTimeMillis();
        sendCrashV2(context, file, content);
    }

    /**
     * Builds a non-fatal report containing the cause and the stack trace of e, then starts the
     * send on the calling thread, bypassing the postContent throttle and version check. cause must
     * not be null because isEmpty is called on it; an empty cause leaves out the Cause line.
     */
    public static void sendNonFatal(final Context context, String cause, Throwable e) {

        StringBuilder builder = new StringBuilder();

        Date currentDate = new Date();
        builder.append("Non Fatal \n");
        builder.append("Report collected on : ")
                .append(currentDate.toString()).append('\n')
                .append('\n')
                .append("Information :\n");
        addInformation(context, builder);

        if (!cause.isEmpty()) {
            builder.append("\nCause:::").append(cause);
        }

        builder.append('\n')
                .append('\n')
                .append("Stack:\n");
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        builder.append(result);
        printWriter.close();
        builder.append('\n');
        builder.append("**** End of current Report ***");
        sendCrashV2(context, null, builder.toString());
    }

    /**
     * Hands the work to the network executor so that preference access and report building happen
     * off the caller's thread.
     */
    public static void sendNonFatalReport(final Context context, String cause) {
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> sendNonFatalMessage(context, cause));

    }

    /**
     * Every call is counted in "db-error" and "dbError-time", but a report is sent only when 30
     * minutes have passed since "last-db-report" and the network check passes. For example, with a
     * report at minute 0, a call at minute 20 only raises the count, while a call at minute 31
     * sends and sets "last-db-report". Any exception is swallowed.
     */
    private static void sendNonFatalMessage(final Context context, String cause) {
        try {
            SharedPreferences pref = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
            long errorCount = pref.getLong("db-error", 0L);
            long lastReport = pref.getLong("dbError-time", 0L);
            long lastNonFatal = pref.getLong("last-db-report", 0L);
            long currentTime = System.currentTimeMillis();

            if (currentTime - lastNonFatal < DateUtils.MINUTE_IN_MILLIS * 30 || !ExtensionKt.isNetworkAvailable(context)) {
                pref.edit().putLong("db-error", errorCount + 1).putLong("dbError-time", currentTime).apply();
                return;
            }
            // Preferences are updated before the report is built, so a failure further down still
            // counts as reported for the next 30 minutes.
            pref.edit().putLong("dbError-time", currentTime).putLong("db-error", errorCount + 1)
                    .putLong("last-db-report", currentTime).apply();

            StringBuilder builder = new StringBuilder();

            Date currentDate = new Date();
            builder.append("Non Fatal \n");
            builder.append("Report collected on : ")
                    .append(currentDate.toString()).append('\n')
                    .append('\n')
                    .append("Information :\n");
            addInformation(context, builder);

            builder.append("\nCause:::").append(cause).append("\n");
            // These three lines carry the values read before this call's own update; for example,
            // a stored count of 3 is reported as 3 while 4 is saved.
            builder.append("Last Report:").append(lastNonFatal).append("\n");
            builder.append("Last DB Error Time:").append(lastReport).append("\n");
            builder.append("Total DB Error Count:").append(errorCount).append("\n");

            builder.append('\n')
                    .append('\n')
                    .append("Type: ").append(Build.TYPE).append('\n');
            // Width and height are raw pixels, and density is the scale factor, for example 2.0 on
            // a 320 dpi screen.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            builder.append("Screen Resolution:  ").append(metrics.widthPixels)
                    .append("x")
                    .append(metrics.heightPixels)
                    .append('\n')
                    .append("Density: ")
                    .append(String.valueOf(metrics.density)).append('\n');
            builder.append('\n');

            builder.append("**** End of current Report ***");
            sendCrashV2(context, null, builder.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends the locale, app version, package, install time and build fields, one per line. The
     * "Version: " line is what postContent later matches. If package info cannot be read, a
     * fallback message replaces the version block and the build fields still follow.
     */
    private static void addInformation(Context context, StringBuilder message) {
        message.append("Locale: ").append(Locale.getDefault()).append('\n');

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            // Version
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = pi.firstInstallTime;
            message.append("Version: ").append(pi.versionName).append('\n');
            message.append("Package: ").append(pi.packageName).append('\n');
            message.append("Install Time: ").append(new Date(firstInstallTime)
                    .toString()).append('\n');
            long lastUpdate = pi.lastUpdateTime;
            // Equal times mean the app was never updated, so no LastUpdate line is written.
            if (firstInstallTime < lastUpdate) {
                message.append("LastUpdate Time: ").append(new Date(lastUpdate)
                        .toString()).append('\n');
            }
        } catch (Exception e) {
            message.append("Could not get Version information for ").append(context.getPackageName());
        }

        message.append("Phone Model: ").append(Build.MODEL).append('\n');
        message.append("Android Version: ").append(Build.VERSION.RELEASE).append('\n');

        message.append("Brand: ").append(Build.BRAND).append('\n');
        message.append("Device: ").append(Build.DEVICE).append('\n');
        message.append("Model: ").append(Build.MODEL).append('\n');
        message.append("Product: ").append(Build.PRODUCT).append('\n');
        message.append("Type: ").append(Build.TYPE).append('\n');
        message.append("SDK_INT: ").append(Build.VERSION.SDK_INT).append('\n');
        message.append("Hardware: ").append(Build.HARDWARE).append('\n');
        message.append("BOARD: ").append(Build.BOARD).append('\n');


    }

    /**
     * Builds the JSON payload and posts it. It returns without sending if package info, the
     * network check or JSON building fails. Only a successful response stores "time" and deletes
     * file, so an unsent file remains for the next onStart.
     */
    private static void sendCrashV2(final Context context, final File file, String content) {

        int appVersion;
        final String installTime;
        final String updateTime;
        try {
            //Get Application Version
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionCode;
            long firstInstallTime = pi.firstInstallTime;
            long lastUpdate = pi.lastUpdateTime;
            // updatetime is an empty string for an install that was never updated.
            updateTime = (firstInstallTime < lastUpdate) ? new Date(lastUpdate).toString() : "";
            installTime = new Date(firstInstallTime).toString();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (!ExtensionKt.isNetworkAvailable(context)) return;

        // Concatenating with "" stores the Locale's toString form, for example "en_US".
        String locale = "" + Locale.getDefault();
        JSONObject jsonObject = new JSONObject();
        try {
            // getUserid may create the id file on first use, so this step can touch the disk.
            jsonObject.put("userid", getUserid(context))
                    .put("installtime", installTime)
                    .put("updatetime", updateTime)
                    .put("appversion", "" + appVersion)
                    .put("androidversion", "" + Build.VERSION.RELEASE)
                    .put("device", Build.DEVICE)
                    .put("model", Build.MODEL)
                    .put("product", Build.PRODUCT)
                    .put("brand", Build.BRAND)
                    .put("apiversion", "" + Build.VERSION.SDK_INT)
                    .put("locale", locale)
                    .put("errorcontent", content);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Old devices post through HttpURLConnection instead of Retrofit/OkHttp
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // The legacy path returns at once and does its own success handling on a separate
            // thread.
            sendCrashLegacyV2(context, file, jsonObject);
            return;
        }
        RequestBody body;

        try {
            body = RequestBody.create(jsonObject.toString(),
                    MediaType.parse("application/json; charset=utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A new client is built for each report; its interceptor adds the user and keypass headers
        // from GameZopUtils to the outgoing request.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request.Builder builder = original.newBuilder();
                    builder.header("user", GameZopUtils.INSTANCE.getKey());
                    builder.header("keypass", GameZopUtils.INSTANCE.getKey2());
                    Request modified = builder.build();
                    return chain.proceed(modified);
                })
                .build();

        // enqueue runs the call asynchronously; context and file are captured for use in the
        // callback.
        new Retrofit.Builder()
                .baseUrl(crashBaseUrl())
                .client(okHttpClient)
                .build()
                .create(API.class)
                .sendCrashV2(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // A non-2xx response leaves both the file and the "time" preference unchanged.
                if (response.isSuccessful()) {
                    try {
                        lastCrash = System.currentTimeMillis();
                        SharedPreferences pref = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
                        pref.edit().putLong("time", lastCrash).apply();

                        if (file != null && file.exists()) file.delete();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Failures are only printed, and the file stays in place for a later onStart.
                t.printStackTrace();
            }
        });
    }

    /**
     * Setting that points crash reports at another server (e.g. http://localhost:PORT/, the
     * stand-in stubs/server/CrashServer); without it API._URL_BASE_V2 is used.
     */
    public static final String CRASH_URL_PROPERTY = "welrovan.crash.url";

    /**
     * Uses the system property when it is set, appending a trailing slash if needed. Retrofit's
     * baseUrl requires the slash, and the legacy path appends the endpoint directly, so a value
     * ending in ":9000" becomes one ending in ":9000/".
     */
    private static String crashBaseUrl() {
        String url = System.getProperty(CRASH_URL_PROPERTY);
        if (url == null || url.isEmpty()) return API._URL_BASE_V2;
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Posts the same JSON with HttpURLConnection on a new thread. Only response code 200 counts as
     * success, which stores "time" and deletes file. Any exception is swallowed, and the
     * connection is disconnected in every case.
     */
    private static void sendCrashLegacyV2(final Context context, final File file, JSONObject json) {
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                byte[] bytes = json.toString().getBytes("UTF-8");
                URL url = new URL(crashBaseUrl() +  "cmm/api/beta/v1/report");
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");

                con.setRequestProperty("user", GameZopUtils.INSTANCE.getKey());
                con.setRequestProperty("keypass", GameZopUtils.INSTANCE.getKey2());
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is taken from the UTF-8 bytes rather than the string, so non-ASCII
                // report text is counted correctly.
                con.setRequestProperty("Content-Length", String.valueOf(bytes.length));


                con.setDoOutput(true);

                try (OutputStream os = con.getOutputStream()) {
                    os.write(bytes);
                }

                if (con.getResponseCode() == 200) {
                    lastCrash = System.currentTimeMillis();

                    SharedPreferences pref = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
                    pref.edit().putLong("time", lastCrash).apply();

                    if (file != null && file.exists()) file.delete();
                }
            } catch (Exception ignored) {
            } finally {
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /**
     * Returns the cached id, or reads it from the id file, or creates a random UUID and writes it
     * there. If file I/O throws before an id exists, the id becomes the current time in hex, so
     * 255000 ms would give "3e418". That fallback is not written to the file, so it lasts only for
     * this process.
     */
    public static String getUserid(Context context) {
        if (sID != null) {
            return sID;
        }
        // Locking on the USER_FILE constant serializes first-time reads and writes of the id file
        // within the process.
        synchronized (USER_FILE) {
            try {
                File installation = new File(context.getFilesDir(), USER_FILE);
                if (installation.exists()) {
                    sID = readInstallationFile(installation);

                } else {
                    sID = UUID.randomUUID().toString();
                    writeInstallationFile(installation, sID);
                }
            } catch (Exception ignored) {
                if (sID == null) {
                    sID = Long.toHexString(System.currentTimeMillis());
                }

            }
            return sID;
        }
    }

    /**
     * Reads the whole file and decodes it with the platform default charset, matching the plain
     * getBytes() used by writeInstallationFile.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Screen identifiers whose name() becomes the analytics event name in logScreenView.
     */
    public enum Screens {
        AppDrawerSetting,
        AppDrawerSettingByPop,
        DisplaySetting,
        ThemesBySetting,
        GestureSetting,

        GeneralSetting,
        IconSizeSetting,
        HiddenAppsByPop,
        HiddenAppsByMenu,
        HiddenAppsSetting,
        AppLockSetting,
        SearchSetting,
        SearchSettingsBySearch,
        LauncherSetting,
        LauncherSettingMenu,
        LockSetting,

        RateApp,
        Weather,
        FbLike,
        InstaFollow,
        YtSubscribe,
        WAFollow,
        ShareLink,
        AboutUs,

        HelpSetting,
        WeatherWidget,
        ThemesBySearch,
        ThemesByLeft,
        ThemesByMenu,
        ThemesByGesture,
        Boost,
        BoostButton,
        Widgets,
        WidgetsOfApp,
        DesktopEffect,
        AppDrawerEffect,
        WallpapersByMenu,
        WallpapersByGesture,
        ThemeRateDialog,
        Search,
        SearchByGesture,
        SearchByLeftPage,
        MenuScreen,
        ThemeModeDark,
        ThemeModeLight,
        SystemSettings,
        ManageApps,
        AllApps,
        AllAppsButton,
        AllAppsIntent,
        GameZopFab,
        GameZop,
        GameZopBanner,
        GameZopSnake,
        GameZopThemeSearch,
        LeftPage,
        ApplyTheme,
        Taboola,
        SnakeGame,
        PushNotification,
        PushNotificationClicked,
        LockScreenSetting
    }

    /**
     * Retrofit service for the report endpoint; the relative path resolves against the base URL
     * returned by crashBaseUrl.
     */
    public interface API {

        /**
         * The scheme depends on SDK level: plain http below API 25 (N_MR1) and https from API 25
         * on.
         */
        String _URL_BASE = "http" + ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) ? ("://" + "assets" + ".example") : ("s://" + "assets" + ".example"));
        String _URL_BASE_V2 = "https://crashreports.example:8443/";
        String BANNER = "/uploads/cmmconfig/appconfig_beta.json";

        @POST("cmm/api/beta/v1/report")
        Call<ResponseBody> sendCrashV2(@Body RequestBody body);
    }
}
