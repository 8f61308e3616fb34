/*
 * Drives the launcher's home screen under Robolectric: every test resets through CoreTestSupport,
 * installs made-up packages, decides whether onboarding counts as done, then starts home with
 * CoreTestSupport.startHome. It then checks the shown labels or the intent that the activity's
 * shadow recorded. Whether onboarding is marked done decides if home stays up or hands over to
 * OnBoardingActivity.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The program starts through HOME, redirects a first launch and filters hidden apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerTestShadow.class)
public class LauncherStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test; firstLaunchRedirectsToOnBoarding sets nothing itself and relies
        // on the state this leaves.
        CoreTestSupport.freshProcessState(context);
    }

    @Test
    public void homeShowsInstalledAppsAndTapStartsOne() throws Exception {
        ComponentName notes = CoreTestSupport.installApp(context, "com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        CoreTestSupport.installApp(context, "com.example.radio", "Radio", ApplicationInfo.CATEGORY_AUDIO);
        // Without this mark, home hands over to onboarding, as firstLaunchRedirectsToOnBoarding
        // shows.
        CoreTestSupport.setOnboardingDone(context);

        Activity home = CoreTestSupport.startHome(context);
        assertTrue(home instanceof Launcher);
        List<String> labels = CoreTestSupport.shownLabels(home);
        assertTrue(labels.toString(), labels.contains("Notes") && labels.contains("Radio"));

        for (BubbleTextView icon : CoreTestSupport.shownApps(home)) {
            // contentEquals compares characters, so it matches even when getText returns a styled
            // CharSequence rather than a String.
            if ("Notes".contentEquals(icon.getText())) icon.performClick();
        }
        // The shadow records started activities instead of running them; if no icon read Notes,
        // started is null and the next line throws.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
    }

    @Test
    public void firstLaunchRedirectsToOnBoarding() throws Exception {
        Activity home = CoreTestSupport.startHome(context);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
        // Home finishes itself once it has handed over.
        assertTrue(home.isFinishing());
    }

    @Test
    public void hiddenAppIsNotShown() throws Exception {
        ComponentName secret = CoreTestSupport.installApp(context, "com.example.secret", "Secret", ApplicationInfo.CATEGORY_UNDEFINED);
        CoreTestSupport.installApp(context, "com.example.clock", "Clock", ApplicationInfo.CATEGORY_UNDEFINED);
        CoreTestSupport.setOnboardingDone(context);
        // Clock is installed next to the hidden app so the list is shown to be filled while Secret
        // alone is missing.
        CMMAppFilter.hideComponent(context, new ComponentKey(secret, Process.myUserHandle()), true);

        List<String> labels = CoreTestSupport.shownLabels(CoreTestSupport.startHome(context));
        assertTrue(labels.toString(), labels.contains("Clock"));
        assertFalse(labels.toString(), labels.contains("Secret"));
    }
}
