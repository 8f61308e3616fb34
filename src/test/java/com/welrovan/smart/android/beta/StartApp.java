package com.welrovan.smart.android.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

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
public class StartApp {

    private static final String[][] MADE_UP_APPS = {
            {"com.example.notes", "Notes"}, {"com.example.camera", "Camera"}, {"com.example.weather", "Weather"}};

    @Test
    public void start() throws Exception {
        installMadeUpApps();
        if ("false".equals(System.getProperty("firstLaunch"))) {
            SharedValues.setAppFirstLaunch(RuntimeEnvironment.getApplication(), false);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        if (info == null) {
            System.out.println("START: no activity answers the HOME intent");
            return;
        }
        Activity activity = launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), home);
        for (int hop = 0; hop < 3; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null || !activity.isFinishing()) break;
            System.out.println("START: " + activity.getClass().getSimpleName() + " handed over to "
                    + next.getComponent().getClassName());
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        report(activity);
    }

    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        System.out.println("START: launching " + type.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void installMadeUpApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] app : MADE_UP_APPS) {
            ComponentName component = new ComponentName(app[0], app[0] + ".MainActivity");
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.packageName = app[0];
            appInfo.name = app[1];
            appInfo.nonLocalizedLabel = app[1];
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = app[0];
            packageInfo.applicationInfo = appInfo;
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.packageName = app[0];
            activityInfo.name = component.getClassName();
            activityInfo.nonLocalizedLabel = app[1];
            activityInfo.applicationInfo = appInfo;
            activityInfo.exported = true;
            packageInfo.activities = new ActivityInfo[]{activityInfo};
            pm.installPackage(packageInfo);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    private static void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("START: showing " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("SCREEN: " + text);
        }
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("START: screenshot written to " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
