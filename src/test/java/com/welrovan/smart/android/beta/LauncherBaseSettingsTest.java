/*
 * Starts home after storing drawer, icon, version and dock settings, and checks that the launcher
 * base applies them. The checks cover the drawer's page style and grid, icon and label sizes, the
 * reset offer after an upgrade, and the dock's apps with a tap on one. setUp resets process state
 * and marks first launch done, so each test begins from a fresh home screen.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.R;
import com.welrovan.smart.android.beta.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The launcher base uses the drawer, icon size, upgrade and dock choices the app stores. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerTestShadow.class)
public class LauncherBaseSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcessState(context);
        CoreTestSupport.setOnboardingDone(context);
    }

    @Test
    public void drawerStartsInTheStoredPagerStyle() throws Exception {
        Launcher home = (Launcher) CoreTestSupport.startHome(context);
        // Pager is the default stored style, and in it the paged view's first child is a
        // HorizontalScrollView.
        assertTrue(home.getAppsView().getPagedView().getChildAt(0) instanceof HorizontalScrollView);
    }

    @Test
    public void drawerGridLabelsAndIconSizeFollowTheSettings() throws Exception {
        // Four apps fill one row of three and spill into a second, so the row-size check shows a
        // row holds no more than three.
        for (String name : new String[] {"Atlas", "Bank", "Chess", "Diary"}) {
            CoreTestSupport.installApp(context, "com.example." + name.toLowerCase(), name, ApplicationInfo.CATEGORY_UNDEFINED);
        }
        AppSettings settings = AppSettings.get();
        settings.setDrawerColumnCount(3);
        settings.setDrawerRowCount(7);
        settings.setDrawerShowLabel(false);
        settings.setIconSizeModifier(0.8f);
        settings.setIconTextSizeModifier(1.2f);
        CoreTestSupport.settle(); // settings are written on the disk thread

        BubbleTextView first = CoreTestSupport.shownApps(CoreTestSupport.startHome(context)).get(0);
        // SharedValues holds, in static fields, the grid the drawer was built with.
        assertEquals(3, SharedValues.allAppsNumCols);
        assertEquals(7, SharedValues.allAppsNumRows);
        // The first icon's parent is its row, which holds one icon per column.
        assertEquals(3, ((ViewGroup) first.getParent()).getChildCount());
        assertEquals("", first.getText().toString());
        // The icon width is the 54 dp base scaled by 0.8. At a density of 1 that is round(43.2) =
        // 43 pixels.
        float dp54 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, context.getResources().getDisplayMetrics());
        assertEquals(Math.round(dp54 * 0.8f), first.getCompoundDrawables()[1].getBounds().width());
        // The label size is the 12 sp base times 1.2, which is 14.4 sp, converted with the display
        // metrics and compared within 0.01.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f * 1.2f, context.getResources().getDisplayMetrics());
        assertEquals(sp, first.getTextSize(), 0.01f);
    }

    @Test
    public void upgradeFromVersion80OffersTheAccessibilityReset() throws Exception {
        // The installed version code is 100 and the stored version is 80, so the start sees an
        // upgrade from 80.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(100);
        context.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit()
                .putInt("version", 80).putBoolean("shown-lockscreen", false).commit();
        // No start-up wizard step is due.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        context.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).edit()
                .putLong("last_launch_time", System.currentTimeMillis()).commit();

        Launcher home = (Launcher) CoreTestSupport.startHome(context);
        Dialog reset = ShadowDialog.getLatestDialog();
        assertTrue(reset != null && reset.isShowing());
        TextView title = reset.findViewById(com.welrovan.smart.android.beta.widget.R.id.dialog_title);
        assertEquals(context.getString(com.welrovan.smart.android.beta.R.string.pref_accessibility_reset), title.getText().toString());
        assertEquals(0, home.olderVersion);
        // After the start, the stored version has been raised to the installed code, 100.
        assertEquals(100, context.getSharedPreferences("app_version", Context.MODE_PRIVATE).getInt("version", 0));
    }

    @Test
    public void dockShowsTheOnboardingAppsAndATapStartsOne() throws Exception {
        ComponentName notes = CoreTestSupport.installApp(context, "com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        ComponentName radio = CoreTestSupport.installApp(context, "com.example.radio", "Radio", ApplicationInfo.CATEGORY_AUDIO);
        CoreTestSupport.installApp(context, "com.example.clock", "Clock", ApplicationInfo.CATEGORY_UNDEFINED);
        // What onboarding's third step stores when the chosen apps fill the dock.
        context.getSharedPreferences("hotseat", Context.MODE_PRIVATE).edit()
                .putStringSet("apps", new HashSet<>(Arrays.asList(radio.flattenToString(), notes.flattenToString())))
                .putBoolean("no_all_apps", true).commit();

        Launcher home = (Launcher) CoreTestSupport.startHome(context);
        ViewGroup dock = home.findViewById(R.id.hotseat);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (dock.getChildAt(i) instanceof TextView) labels.add(((TextView) dock.getChildAt(i)).getText().toString());
        }
        // Notes comes before Radio even though a HashSet keeps no order, so the order comes from
        // the launcher, not from the stored set.
        assertEquals(Arrays.asList("Notes", "Radio"), labels);
        // With no_all_apps true, the all-apps button in the dock is GONE.
        assertEquals(View.GONE, home.findViewById(R.id.all_apps_button).getVisibility());

        // Earlier starts are cleared, so the next intent read is the one from tapping the first
        // dock icon, Notes.
        shadowOf(home).clearNextStartedActivities();
        dock.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
    }
}
