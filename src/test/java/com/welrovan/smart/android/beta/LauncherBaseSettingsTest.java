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

/** Issue 16: the launcher base uses the drawer, icon size and upgrade choices the app stores. */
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
        assertTrue(home.getAppsView().getPagedView().getChildAt(0) instanceof HorizontalScrollView);
    }

    @Test
    public void drawerGridLabelsAndIconSizeFollowTheSettings() throws Exception {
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
        assertEquals(3, SharedValues.allAppsNumCols);
        assertEquals(7, SharedValues.allAppsNumRows);
        assertEquals(3, ((ViewGroup) first.getParent()).getChildCount());
        assertEquals("", first.getText().toString());
        float dp54 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, context.getResources().getDisplayMetrics());
        assertEquals(Math.round(dp54 * 0.8f), first.getCompoundDrawables()[1].getBounds().width());
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f * 1.2f, context.getResources().getDisplayMetrics());
        assertEquals(sp, first.getTextSize(), 0.01f);
    }

    @Test
    public void upgradeFromVersion80OffersTheAccessibilityReset() throws Exception {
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
        assertEquals(100, context.getSharedPreferences("app_version", Context.MODE_PRIVATE).getInt("version", 0));
    }
}
