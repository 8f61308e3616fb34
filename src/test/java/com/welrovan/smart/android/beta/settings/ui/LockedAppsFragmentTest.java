/*
 * A Robolectric test that ticks an app in LockedAppsFragment and checks LockSetting's locked apps.
 * setUp clears the stores and registers one launcher activity, NOTES, with the package manager, so
 * the app list has exactly one entry. The test adds the fragment to SettingsActivity, waits for
 * the IO executor and main looper, and lays out the RecyclerView by hand. It then clicks the
 * single row and checks both the checkbox and the stored key, which is the ComponentKey string of
 * NOTES for the current user.
 */
package com.welrovan.smart.android.beta.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App lock's app list: ticking an app stores it in LockSetting's locked_apps. */
@RunWith(RobolectricTestRunner.class)
public class LockedAppsFragmentTest {

    /**
     * An invented activity that exists only in the shadow package manager.
     */
    private static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Main");

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SettingsTestSupport.freshStores();
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(NOTES);
        // The MAIN action with the LAUNCHER category makes NOTES count as a launchable app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(NOTES, filter);
    }

    @Test
    public void tickedAppIsStoredAsLocked() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, null);
        a.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_settings, LockedAppsFragment.getInstance(), "tag_applocked").commitNow();
        // Work the fragment queued on the IO executor and on the main looper runs before the list
        // is read.
        SettingsTestSupport.awaitWrites();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("tag_applocked");
        RecyclerView list = f.requireView().findViewById(com.welrovan.smart.android.beta.widget.R.id.recyclerView);
        // RecyclerView creates its child views during layout, so it is measured and laid out at
        // 1080 by 1920 before its children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getChildCount());

        CheckBox box = list.getChildAt(0).findViewById(R.id.CBappSelect);
        // The click goes to the whole row rather than to the checkbox, and the checkbox must still
        // become ticked.
        list.getChildAt(0).performClick();
        SettingsTestSupport.awaitWrites();

        assertTrue(box.isChecked());
        // The expected key pairs the component with the current user handle.
        String key = new ComponentKey(NOTES, Process.myUserHandle()).toString();
        assertTrue(LockSetting.get().getLockedApps().contains(key));
    }
}
