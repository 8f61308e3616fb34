/*
 * Drives UpdateHelper with Play's FakeAppUpdateManager in place of the real manager. In the first
 * test an immediate update is available: resume reports it, the test's callback shows the
 * launcher's update alert, and pressing the positive button starts the immediate flow, reports it
 * through updateStarted and leaves the update marked available. In the second, stored preferences
 * record an earlier skip whose wait is over, and resume must still offer the update. Each test
 * idles the main looper after resume so the fake's results are delivered.
 */
package com.welrovan.smart.androidx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.snakegame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An update made available through Play's FakeAppUpdateManager is found on resume, the app's
 * update dialog shows, and "Update now" starts the immediate flow.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {

    @Test
    public void availableUpdateShowsDialogAndStartsImmediateFlow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        // 1000 is the version code the fake reports as available, offered for an immediate update.
        fake.setUpdateAvailable(1000, AppUpdateType.IMMEDIATE);
        UpdateHelper helper = new UpdateHelper(activity, Launcher.class, fake);
        // A one-element array lets the anonymous callback record a value the test reads
        // afterwards.
        boolean[] started = {false};

        helper.onResume(new UpdateHelper.OnUpdateAvailableCallback() {
            @Override
            public void updateAvailable(boolean immediate, UpdateHelper.PromptType from) {
                // The same dialog Launcher shows for an immediate update.
                Launcher.Companion.showAlert(activity, R.string.upd_title_available, R.string.upd_msg_flexible,
                        R.string.upd_btn_update_now, R.string.btn_later,
                        helper::startImmediateUpdate, () -> helper.onUserSkip(true));
            }

            @Override public void noUpdateAvailable() { }
            @Override public void updateDownloaded() { }
            @Override public void updateStarted(boolean immediate) { started[0] = immediate; }
            @Override public boolean isActivityVisible() { return true; }
        });
        // Idling runs the fake manager's pending results, which trigger updateAvailable and show
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Button positive = dialog.findViewById(com.welrovan.smart.android.beta.widget.R.id.dialog_positive);
        assertEquals("Update now", positive.getText().toString());
        // Showing the dialog alone does not start the flow.
        assertFalse(fake.isImmediateFlowVisible());

        // The positive button is wired to startImmediateUpdate.
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fake.isImmediateFlowVisible());
        // updateStarted was called with immediate set to true.
        assertTrue(started[0]);
        assertTrue(UpdateHelper.isUpdateAvailable(activity));
    }

    /** Once a skip's wait is over and the skipped version is installed, resume asks Play again. */
    @Test
    public void expiredSkipOfInstalledVersionStillAsksPlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("_changes", Context.MODE_PRIVATE).edit()
                .putLong("next_eligible", 1L).putInt("last_available_version", 1).apply();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        fake.setUpdateAvailable(1000, AppUpdateType.IMMEDIATE);
        boolean[] offered = {false};
        new UpdateHelper(activity, Launcher.class, fake).onResume(new UpdateHelper.OnUpdateAvailableCallback() {
            @Override public void updateAvailable(boolean immediate, UpdateHelper.PromptType from) { offered[0] = true; }
            @Override public void noUpdateAvailable() { }
            @Override public void updateDownloaded() { }
            @Override public void updateStarted(boolean immediate) { }
            @Override public boolean isActivityVisible() { return true; }
        });
        // The callback runs only after the fake's result is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offered[0]);
    }
}
