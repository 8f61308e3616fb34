package com.welrovan.smart.android.beta.settings.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared steps of the settings tests: fresh stores, opening SettingsActivity, waiting for writes. */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** Each test has its own application; the stores are singletons, so they are dropped first. */
    static void freshStores() throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, LockSetting.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static SettingsActivity open(Context context, Integer rowId) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (rowId != null) intent.putExtra(SettingsActivity.EXTRA_ID, rowId);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible();
        idle();
        return c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings are written on the disk thread; this waits until every write queued so far ran. */
    static void awaitWrites() throws InterruptedException {
        // Dialog callbacks run from the main looper; they queue the writes first.
        idle();
        CountDownLatch latch = new CountDownLatch(1);
        AppExecutors.INSTANCE.executeOnIoThread(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        idle();
    }
}
