/*
 * A runnable start-up check rather than an assertion test. The class-level setup starts the theme,
 * weather, IP-location and crash servers and publishes each URL as a system property for the
 * program to read when it starts. start() then installs three apps, optionally clears the
 * first-launch flag, resolves the HOME intent inside this package and launches it. It follows at
 * most three activities that finish while starting the next. report() prints every visible text
 * that collectTexts finds and draws the decor view into a PNG under target; a launcher is reported
 * a second time with its app drawer open.
 */
package com.welrovan.smart.android.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.weather.util.APIService;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;

import com.android.launcher3.LauncherState;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.CrashServer;
import server.IpLocationServer;
import server.WeatherServer;
import server.theme.ThemeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program in its host here, Robolectric: installs a few made-up launchable apps, sends
 * the HOME intent to the manifest's home activity, follows the activity it hands over to (the
 * onboarding on a first launch), prints what the screen shows and writes a screenshot.
 * Run with: mvn -q test -Dtest=StartApp [-DfirstLaunch=false]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperManagerTestShadow.class)
public class StartApp {

    /**
     * Read together with CATEGORIES by index: the app at position i is installed with
     * CATEGORIES[i], so both arrays must keep the same length and order.
     */
    private static final String[][] MADE_UP_APPS = {
            {"com.example.notes", "Notes"}, {"com.example.camera", "Camera"}, {"com.example.news", "News"}};
    private static final int[] CATEGORIES = {
            ApplicationInfo.CATEGORY_PRODUCTIVITY, ApplicationInfo.CATEGORY_PRODUCTIVITY, ApplicationInfo.CATEGORY_NEWS};

    @Test
    public void start() throws Exception {
        installMadeUpApps();
        // Only the exact value false marks the first launch as done; with the property unset the
        // run starts as a first launch.
        if ("false".equals(System.getProperty("firstLaunch"))) {
            SharedValues.setAppFirstLaunch(RuntimeEnvironment.getApplication(), false);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A null result means no activity in this package declares the HOME filter, and the run
        // stops after saying so.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        if (info == null) {
            System.out.println("START: no activity answers the HOME intent");
            return;
        }
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Activity activity = launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), home);
        for (int hop = 0; hop < 3; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A hop is followed only when the current activity started a named component and is
            // finishing; an activity still running after starting another ends the walk. On a
            // first launch home hands over to onboarding, which stays up, so one hop is taken.
            if (next == null || next.getComponent() == null || !activity.isFinishing()) break;
            System.out.println("START: " + activity.getClass().getSimpleName() + " handed over to "
                    + next.getComponent().getClassName());
            // The started intent itself is passed on, so its action and extras reach the next
            // activity.
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        report(activity, "");
        if (activity instanceof com.android.launcher3.Launcher) {
            // The app drawer lists every app the launcher shows.
            ((com.android.launcher3.Launcher) activity).getStateManager().goToState(LauncherState.ALL_APPS, false);
            // Idling the paused main looper runs what the state change posted, so the drawer shows
            // in the second report.
            shadowOf(Looper.getMainLooper()).idle();
            report(activity, "-drawer");
        }
    }

    /** The theme, weather, IP-location and crash servers' stand-ins, on free local ports, before the app starts. */
    @BeforeClass
    public static void startStandInServers() throws Exception {
        File themes = new File("target/start-themes");
        ThemeServer.layDownSample(themes);
        System.setProperty("theme.server.url", new ThemeServer(themes, 10).start(0));
        String weather = new WeatherServer().start();
        System.setProperty(APIService.WEATHER_URL_PROPERTY, weather);
        System.setProperty(APIService.KEY_URL_PROPERTY, weather);
        System.setProperty(TrendsApiFactory.LOCATION_URL_PROPERTY, new IpLocationServer().start());
        System.setProperty(Crash.CRASH_URL_PROPERTY, new CrashServer().start());
    }

    private static Activity launch(Class<? extends Activity> type, Intent intent) throws Exception {
        System.out.println("START: launching " + type.getName());
        // visible() attaches the window, so the decor view is measured and can be drawn by report.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Lets the model thread, the disk thread and the main thread finish what the start queued.
        CoreTestSupport.settle();
        return activity;
    }

    private static void installMadeUpApps() {
        for (int i = 0; i < MADE_UP_APPS.length; i++) {
            CoreTestSupport.installApp(RuntimeEnvironment.getApplication(), MADE_UP_APPS[i][0], MADE_UP_APPS[i][1], CATEGORIES[i]);
        }
    }

    private static void report(Activity activity, String suffix) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("START: showing " + activity.getClass().getName() + suffix);
        for (String text : texts) {
            System.out.println("SCREEN: " + text);
        }
        // A decor view never laid out has width or height 0, and createBitmap rejects 0, so 1080
        // by 1920 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named from the activity's simple name plus suffix, e.g. Launcher with -drawer gives
        // screenshot-Launcher-drawer.png; a later run writes over it.
        File out = new File("target/screenshot-" + activity.getClass().getSimpleName() + suffix + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("START: screenshot written to " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside hidden pages are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked in index order after their parent, so texts print from the top of
        // the tree down.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
