/*
 * Robolectric tests for how LauncherAction.onAction dispatches gesture actions to a callback. Each
 * test clears the stores, opens SettingsActivity, and passes onAction a callback whose methods
 * append a word to calls, so the test can read back which home-screen method ran. The lock action
 * is checked in two states. With no accessibility service enabled, an alert with the accessibility
 * message appears and no lock broadcast goes out. With the service listed as enabled and running,
 * the lock broadcast is sent to this app's package. The drawer action must call showAppDrawer and
 * nothing else.
 */
package com.welrovan.smart.android.beta.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.LauncherAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** Gesture actions as the home screen runs them through LauncherAction.onAction. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActionTest {

    /**
     * Class name of the accessibility service. Tests join it with the package name to mark it
     * enabled and to build the running-service entry.
     */
    private static final String LOCK_SERVICE = "com.welrovan.smart.android.beta.applock.LockAccessibilityService";
    /**
     * Action of the broadcast that lockBroadcastSent looks for.
     */
    private static final String ACTION_LOCK = "com.welrovan.smart.android.beta.lock.ACTION_LOCK_SCREEN";

    private Context context;
    private SettingsActivity host;
    /**
     * Shared by every callback() instance in one test. Each recording method appends its word and
     * a semicolon.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Stores are cleared before the activity opens, so it builds them on this test's
        // application.
        SettingsTestSupport.freshStores();
        // Opened without a row id. activity() in the callback hands out this instance.
        host = SettingsTestSupport.open(context, null);
    }

    @Test
    public void lockWithoutTheServiceAsksForIt() {
        // onAction returns true even when it only asks for the service. idle then runs what the
        // action posted, so the dialog can be found.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, callback()));
        SettingsTestSupport.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(R.id.txt_message);
        // The message string comes from another module's R class, so it is named in full.
        assertEquals(context.getString(com.welrovan.smart.android.beta.snakegame.R.string.pref_accessibility_alert_message), message.getText().toString());
        assertFalse(lockBroadcastSent());
    }

    @Test
    public void lockWithTheServiceLocksTheScreen() {
        // Two conditions are set together: the secure setting lists package/service as enabled,
        // and the activity manager reports that service as running.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + LOCK_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, LOCK_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = Collections.singletonList(running);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);

        // The broadcast is checked straight after onAction, without running the main looper.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, callback()));
        assertTrue(lockBroadcastSent());
    }

    @Test
    public void drawerActionOpensTheDrawer() {
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_SHOWAPPS, callback()));
        // The exact string shows that showAppDrawer ran once and that no other recording method
        // ran.
        assertEquals("drawer;", calls.toString());
    }

    private boolean lockBroadcastSent() {
        // Scans every broadcast the application sent. Only one with the lock action that is also
        // targeted at this package counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ACTION_LOCK.equals(i.getAction()) && context.getPackageName().equals(i.getPackage())) return true;
        }
        return false;
    }

    /** The home screen's side of the gestures, recording what it was asked to do. */
    private LauncherAction.LauncherGestureCallback callback() {
        // The settings, notification and lock-setting methods do nothing, and isInOverviewMode
        // reports false. activity() returns the SettingsActivity opened in setUp.
        return new LauncherAction.LauncherGestureCallback() {
            @Override public void showAppDrawer() { calls.append("drawer;"); }
            @Override public void startWallpaper(String source) { calls.append("wallpaper;"); }
            @Override public void startSettings() { calls.append("system settings;"); }
            @Override public void startLauncherSettings(String source) { calls.append("settings;"); }
            @Override public void startThemesActivity(String source) { calls.append("themes;"); }
            @Override public void boost(String source) { calls.append("boost;"); }
            @Override public void openSearch(String source) { calls.append("search;"); }
            @Override public boolean isInOverviewMode() { return false; }
            @Override public void openScreenLockSetting() { }
            @Override public void openAppLockSetting() { }
            @Override public void openSearchSettings(String source) { }
            @Override public Activity activity() { return host; }
            @Override public Class<? extends Activity> getActivityClass() { return SettingsActivity.class; }
            @Override public void onNotificationAccess(int type) { }
            @Override public void showMenu(String source) { calls.append("menu;"); }
        };
    }
}
