/*
 * Gives the Robolectric home-screen tests their shared steps: clearing process-wide singletons,
 * registering made-up launchable apps with the shadowed package manager and LauncherApps,
 * resolving and starting the home activity, and draining the model, disk and main threads. A test
 * calls freshProcessState first and installs its apps before startHome, so the loader sees them.
 * It then reads the drawer through shownApps or shownLabels. startHome ends with settle, and tests
 * call settle after any step that posts work, so asserts see finished results.
 */
package com.welrovan.smart.android.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.R;
import com.android.launcher3.model.ModelDelegate;
import com.android.launcher3.util.Executors;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.SearchSettings;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared steps of the home screen tests: made-up apps, starting home, waiting for the loads. */
public final class CoreTestSupport {
    private CoreTestSupport() {
    }

    /**
     * The stores and the launcher state are process-wide singletons that outlive a test, while each
     * test gets a new application: they are dropped and made again from this test's application,
     * as a fresh process would.
     */
    public static void freshProcessState(Context context) throws Exception {
        // Each pair is a class and the name of its static field that holds the singleton. A wrong
        // name makes getDeclaredField throw NoSuchFieldException, so the test fails before it
        // starts.
        Object[][] singletons = {{AppSettings.class, "_instance"}, {LockSetting.class, "_instance"},
                {LockSetting.class, "_lockInstance"}, {SearchSettings.class, "_instance"}, {ThemeSettings.class, "_instance"},
                {LocalBroadcastManager.class, "mInstance"}};
        for (Object[] s : singletons) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            // The null target is allowed because the field is static. Nulling it makes the next
            // init or get build a new instance from the current application.
            f.set(null, null);
        }
        // These holders drop their launcher state and device profile, so the next use creates them
        // for this test's application.
        LauncherAppState.INSTANCE.reset();
        InvariantDeviceProfile.INSTANCE.reset();
        // Cleared so the next home start counts the model as not yet loaded.
        ModelDelegate.modelLoaded = false;
        // What the application's onCreate sets up.
        AppSettings.init(context);
        // The init calls come after the loop above on purpose: called before it, the instances
        // they build would be nulled again.
        LockSetting.init(context);
    }

    /** Installs a launchable app (one MAIN/LAUNCHER activity) with the given category. */
    static ComponentName installApp(Context context, String pkg, String label, int category) {
        // The activity name is pkg + ".MainActivity", so "com.example.clock" gives
        // "com.example.clock.MainActivity". Tests compare the returned name with the components of
        // started intents.
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.category = category;
        app.enabled = true;
        app.nonLocalizedLabel = label;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = cn.getClassName();
        ai.nonLocalizedLabel = label;
        // One ApplicationInfo object is shared by the activity, the package and LauncherApps, so
        // its category and label read the same from each.
        ai.applicationInfo = app;
        ai.enabled = true;
        ai.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = app;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = ai;
        ri.nonLocalizedLabel = label;
        // There are two resolve entries. The first answers the general launcher query that lists
        // every launchable app, and the second answers the same intent aimed at this exact
        // component.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn), ri);

        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        // The LauncherActivityInfo is built by reflection through its internal holder class. The
        // holder gets the activity info, a null incremental-states value and the current user.
        Object internal = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(context.getClassLoader(), "android.content.pm.LauncherActivityInfoInternal"),
                ClassParameter.from(ActivityInfo.class, ai),
                ClassParameter.from(ReflectionHelpers.loadClass(context.getClassLoader(), "android.content.pm.IncrementalStatesInfo"), null),
                ClassParameter.from(android.os.UserHandle.class, Process.myUserHandle()));
        LauncherActivityInfo lai = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(internal.getClass(), internal));
        // The activity and the application info are both added for the current user, so
        // LauncherApps queries find the app just as package-manager queries do.
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), lai);
        shadowOf(launcherApps).addApplicationInfo(Process.myUserHandle(), pkg, app);
        return cn;
    }

    /** Starts the activity the HOME intent resolves to, as the system does on the Home key. */
    public static Activity startHome(Context context) throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Flags 0 give the home activity the app declares. If nothing resolves, ri is null and the
        // next line throws NullPointerException.
        ResolveInfo ri = context.getPackageManager().resolveActivity(home, 0);
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible. The intent keeps the HOME
        // category and gains the explicit component, so the activity sees the intent it was
        // resolved from.
        Activity activity = Robolectric.buildActivity(cls, home.setComponent(new ComponentName(context, cls))).setup().get();
        settle();
        return activity;
    }

    /** Runs the model thread, the disk thread and the main thread until all are quiet. */
    static void settle() throws InterruptedException {
        // There are four rounds because work on one thread can post to another. Model work may
        // queue disk work, whose result may land on the main thread and queue model work again.
        for (int i = 0; i < 4; i++) {
            shadowOf(Executors.MODEL_EXECUTOR.getLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            // Disk work is waited on by queuing a countdown on its executor and awaiting it. The
            // 10-second limit turns a stuck thread into a test failure instead of a hang.
            AppExecutors.INSTANCE.executeOnIoThread(latch::countDown);
            if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("disk thread stuck");
            // idleFor moves the main looper's clock ahead by 500 ms and runs everything that falls
            // due, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The app icons all apps shows, in order. */
    static List<BubbleTextView> shownApps(Activity launcher) {
        List<BubbleTextView> out = new ArrayList<>();
        collect(launcher.findViewById(R.id.apps_list_view), out);
        return out;
    }

    static List<String> shownLabels(Activity launcher) {
        List<String> labels = new ArrayList<>();
        // String.valueOf turns each label's CharSequence into a String, and a null text into
        // "null".
        for (BubbleTextView v : shownApps(launcher)) labels.add(String.valueOf(v.getText()));
        return labels;
    }

    /**
     * The walk is depth-first and pre-order: a view is added before its children, and children
     * come in index order. A null view, such as a missing apps list, matches neither instanceof
     * test, so the result stays empty.
     */
    private static void collect(View v, List<BubbleTextView> out) {
        if (v instanceof BubbleTextView) out.add((BubbleTextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /**
     * Stores the app's first launch as already over. Tests call it before startHome.
     */
    public static void setOnboardingDone(Context context) {
        SharedValues.setAppFirstLaunch(context, false);
    }
}
