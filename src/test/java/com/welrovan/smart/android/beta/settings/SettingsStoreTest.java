/*
 * Robolectric tests for the two settings stores, LockSetting and AppSettings, and for the content
 * provider that shares lock settings. Before each test the static instances are cleared by
 * reflection and LockSetting is initialised on the new application. Writes are queued on the IO
 * executor, so each test calls awaitWrites before it reads. The tests check four things: a lock
 * mode reaches the provider with its type; a read with a different type gives the default; lists
 * survive a write and a read; and starting the provider copies the locked apps from the old
 * preference file.
 */
package com.welrovan.smart.android.beta.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.welrovan.smart.android.beta.settings.db.UserPreferenceProvider;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The stores are process-wide singletons; each test has a new application.
        forgetInstance(AppSettings.class, "_instance");
        // LockSetting keeps two static instances and both are cleared, so none built on an earlier
        // application remains.
        forgetInstance(LockSetting.class, "_instance");
        forgetInstance(LockSetting.class, "_lockInstance");
        LockSetting.init(context);
    }

    /**
     * Sets a static field to null by reflection. A missing field name throws and fails setUp.
     */
    private static void forgetInstance(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Writes go through the disk thread; this waits until every write queued before it has run. */
    private static void awaitWrites() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch opens only when the IO executor reaches this task. With tasks run in queue
        // order, earlier writes have finished by then, and a 10-second timeout fails the test.
        AppExecutors.INSTANCE.executeOnIoThread(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void lockSettingIsSharedThroughTheProvider() throws Exception {
        // The false flag here must match the getLockMode(false) read at the end of the test.
        LockSetting.get().setLockMode(2, false);
        awaitWrites();

        // Queries the provider row whose pref_key is _pref_lock_mode, selecting value and type.
        // The mode is held as the text "2" with the type name "Int".
        try (Cursor cursor = context.getContentResolver().query(UserPreferenceProvider.userPreferenceURI(context),
                new String[]{"value", "type"}, "pref_key=?", new String[]{"_pref_lock_mode"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("2", cursor.getString(0));
            assertEquals("Int", cursor.getString(1));
        }
        // Another process has no local copy: it reads the provider's value.
        context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE).edit().clear().commit();
        // The local file was just emptied, so when reInitLock builds the lock store again, the 2
        // it returns can only come from the provider.
        LockSetting.reInitLock(context);
        assertEquals(2, LockSetting.getLock().getLockMode(false));
    }

    @Test
    public void storedTypeMustMatchOrTheDefaultIsRead() throws Exception {
        // pin_length is stored as the int 6. Reading it as an int gives 6, while reading the same
        // key as a string gives the caller's default "none" rather than a converted value.
        LockSetting.get().setInt("pin_length", 6);
        awaitWrites();

        assertEquals(6, LockSetting.get().getInt("pin_length", 4));
        assertEquals("none", LockSetting.get().getString("pin_length", "none"));
    }

    @Test
    public void listsAreJoinedAndSplitInBothStores() throws Exception {
        // A list is written as one joined value and split on reading. The order a/b then c/d must
        // survive the round trip.
        LockSetting.get().setStringList("locked_apps", Arrays.asList("a/b", "c/d"));
        AppSettings.get(context).setHiddenAppsList(new ArrayList<>(Arrays.asList("x/y", "z/w")));
        awaitWrites();

        assertEquals(Arrays.asList("a/b", "c/d"), LockSetting.get().getStringList("locked_apps"));
        // A new AppSettings instance reads the list back from its file.
        forgetInstance(AppSettings.class, "_instance");
        assertEquals(Arrays.asList("x/y", "z/w"), AppSettings.get(context).getHiddenAppsList());
    }

    @Test
    public void emptyListsComeBackEmptyAndAnUnsetHomeIdGivesTheCallersDefault() throws Exception {
        AppSettings settings = AppSettings.get(context);
        settings.setHiddenAppsList(new ArrayList<>());
        settings.setIntList("widget_ids", new ArrayList<>());
        awaitWrites();

        // An empty list written and read back must give an empty list, not a list holding one
        // empty string split from an empty joined value.
        assertEquals(Collections.emptyList(), settings.getHiddenAppsList());
        assertEquals(Collections.emptyList(), settings.getIntList("widget_ids"));
        // No home id was set in this test, so the 7 passed in comes back unchanged.
        assertEquals(7L, settings.getDesktopHomeId(7L));
    }

    @Test
    public void migrationCopiesTheLockedApps() {
        // The old value holds two entries joined by §§§. After migration they come back as two
        // list items in the same order.
        migrate("a/b§§§c/d");
        assertEquals(Arrays.asList("a/b", "c/d"), LockSetting.get().getStringList("locked_apps"));
        // A single locked app has no separator.
        migrate("e/f");
        assertEquals(Collections.singletonList("e/f"), LockSetting.get().getStringList("locked_apps"));
    }

    /** An update from a version without the provider: the provider starts and copies lock_settings. */
    private void migrate(String lockedApps) {
        // Stores version 1 and removes the migration-done marker, so the provider sees an earlier
        // version with no finished migration.
        context.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit()
                .putInt("version", 1).remove(UserPreferenceProvider.MIGRATION_DONE_KEY).commit();
        context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE).edit().putString("locked_apps", lockedApps).commit();
        // Creating the provider under the authority package name + ".user_preference" runs its
        // onCreate, which performs the copy. Each call creates a new provider, so migrate can run
        // twice in one test.
        Robolectric.setupContentProvider(UserPreferenceProvider.class, context.getPackageName() + ".user_preference");
    }
}
