/*
 * Runs an app-lock launch end to end under Robolectric. A test app is installed and locked, and
 * its icon is tapped. The test checks that home opens the lock screen for a result instead of
 * starting the app. The lock activity is then built from that intent and fed digits by clicking
 * passcode keys. Its result goes back to home, which must start the app only after the right code.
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
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLayout;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** A locked app tapped on the home screen starts only after its passcode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerTestShadow.class)
public class AppLockLaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Gives each test a fresh process state before it writes its own settings.
        CoreTestSupport.freshProcessState(context);
    }

    /**
     * Finds each digit's key by its label among the pad's children and clicks it; a digit with no
     * key is passed over. The main looper then runs for a second so work posted by the clicks
     * finishes before the asserts.
     */
    private static void type(Activity lock, String code) {
        PasscodeLayout pad = lock.findViewById(com.welrovan.smart.android.beta.widget.R.id.passcode_layout);
        for (char digit : code.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                TextView key = (TextView) pad.getChildAt(i);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Whether home started the app since the last look (other starts, e.g. permission requests, are passed over). */
    private static boolean started(Activity home, ComponentName app) {
        boolean found = false;
        // Drains the whole queue of recorded starts, so a later call sees only starts made after
        // this one.
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            found |= app.equals(i.getComponent());
        }
        return found;
    }

    @Test
    public void lockedAppStartsOnlyAfterRightPasscode() throws Exception {
        ComponentName notes = CoreTestSupport.installApp(context, "com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        CoreTestSupport.setOnboardingDone(context);
        // App lock, the 1357 passcode and the locked notes component are all set before home
        // starts.
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode("1357", 4);
        CMMAppFilter.lockComponent(context, new ComponentKey(notes, Process.myUserHandle()), true);

        Activity home = CoreTestSupport.startHome(context);
        for (BubbleTextView icon : CoreTestSupport.shownApps(home)) {
            // Clicks each icon labelled Notes; exactly one lock request is expected to follow.
            if ("Notes".contentEquals(icon.getText())) icon.performClick();
        }
        // The tap must open the lock screen for a result, carrying the locked component key as the
        // cmp extra.
        IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(22211, asked.requestCode);
        assertEquals(AppLockActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(new ComponentKey(notes, Process.myUserHandle()).toString(), asked.intent.getStringExtra("cmp"));
        assertTrue(asked.intent.filterEquals(shadowOf(home).getNextStartedActivity())); // the only start so far

        Activity lock = Robolectric.buildActivity(AppLockActivity.class, asked.intent).setup().get();
        type(lock, "2468");
        assertFalse("a wrong passcode keeps the lock open", lock.isFinishing());
        assertFalse(started(home, notes));

        type(lock, "1357");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The lock's result is passed to home through the shadow, and settle lets home act on it
        // before the final check.
        shadowOf(home).receiveResult(asked.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        CoreTestSupport.settle();
        assertTrue(started(home, notes));
    }
}
