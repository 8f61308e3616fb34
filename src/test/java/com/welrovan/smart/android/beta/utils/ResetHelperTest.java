/*
 * Checks that a launcher reset, run from a plain activity, empties two preference stores, drops a
 * hidden-app mark, deletes the launcher database, finishes the activity and starts onboarding in a
 * cleared task. The test seeds each store first and asserts the database file exists, so that its
 * later absence proves the reset removed it. It then calls the reset and polls the main looper
 * until a started activity appears, before checking every store.
 */
package com.welrovan.smart.android.beta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.fragment.app.FragmentActivity;

import com.android.launcher3.model.ModelDbController;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.OnBoardingActivity;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Reset wipes the launcher's preference files and databases (the hidden apps and the desktop
 * among them) and starts onboarding afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetHelperTest {

    @Test
    public void resetClearsStoresAndStartsOnboarding() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Context c = activity.getApplicationContext();
        // commit() rather than apply() writes synchronously, so both seeded stores are on disk
        // before the reset runs.
        c.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        c.getSharedPreferences("lock_settings", Context.MODE_PRIVATE).edit().putBoolean("on", true).commit();
        ComponentKey notes = new ComponentKey(new ComponentName("com.example.notes", "com.example.notes.Main"), Process.myUserHandle());
        CMMAppFilter.hideComponent(c, notes, true);
        // Opening and closing a writable database is enough to create the database file on disk.
        new ModelDbController(c).getWritableDatabase().close();
        File db = c.getDatabasePath("cmb_launcher.db");
        assertTrue(db.exists());

        // The reset is handed the activity, which it must both finish and start onboarding from.
        ResetHelper.INSTANCE.resetLauncher(activity);

        Intent next = null;
        // Polls up to 100 rounds with 50 ms sleeps, about 5 s in all, because the reset may start
        // onboarding only after later main-looper work; each round idles the looper before
        // looking.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // Bitwise test: the intent must carry the clear-task flag among any others, so onboarding
        // replaces the existing task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(db.exists());
        assertFalse(CMMAppFilter.isHiddenApp(c, notes));
        assertTrue(c.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(c.getSharedPreferences("lock_settings", Context.MODE_PRIVATE).getAll().isEmpty());
        // The reset also finishes the calling activity.
        assertTrue(activity.isFinishing());
    }
}
