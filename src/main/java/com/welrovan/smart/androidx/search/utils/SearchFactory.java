/*
 * Keeps two lists, the searchable apps and the contacts, in one per-application instance shared by
 * the adapter and the data handler. Each reload runs its reader on the disk thread and hands back
 * a runnable that swaps the new list in on the main thread, so searches see either the old or the
 * new whole list. A pending-load counter turns overlapping reloads into one START_LOAD and one
 * FULL_LOAD_OVER. searchApps and searchContacts normalize both sides, so matching ignores case and
 * accents, and use matchRank to decide what matches.
 */
package com.welrovan.smart.androidx.search.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.icons.IconCache;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.androidx.CMMAppFilter;
import com.welrovan.smart.androidx.search.provider.SearchModels;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds what the search screen searches: the launchable apps (less those excluded from search,
 * see CMMAppFilter.isExcludedSearch) and, once READ_CONTACTS is granted, the contacts. Loading
 * runs on the disk thread; progress is told through local broadcasts: START_LOAD when a load
 * begins, LOAD_OVER with extra CLASS ("AppsProvider" or "ContactsProvider") as each list is
 * ready, FULL_LOAD_OVER when no load is left.
 */
public class SearchFactory {
    private static final String TAG = "SearchFactory";

    public static final String ACTION_START_LOAD = "com.welrovan.smart.android.beta.search.loader.START_LOAD";
    public static final String ACTION_LOAD_OVER = "com.welrovan.smart.android.beta.search.loader.LOAD_OVER";
    public static final String ACTION_FULL_LOAD_OVER = "com.welrovan.smart.android.beta.search.loader.FULL_LOAD_OVER";
    public static final String EXTRA_CLASS = "CLASS";
    public static final String APPS_PROVIDER = "AppsProvider";
    public static final String CONTACTS_PROVIDER = "ContactsProvider";

    private static SearchFactory sInstance;

    private final Context mContext;
    /**
     * Loads begun and not yet applied; its step from 0 to 1 and back to 0 sends the start and
     * full-over broadcasts.
     */
    private final AtomicInteger mPendingLoads = new AtomicInteger();
    // Replaced (never changed in place) on the main thread, so readers there see whole lists.
    private volatile List<AppInfo> mApps = Collections.emptyList();
    private volatile List<SearchModels.ContactsModel> mContacts = Collections.emptyList();
    /**
     * Set only once an apps load has been applied; a failed load leaves it as it was.
     */
    private volatile boolean mAppsLoaded;

    /** One instance per application. */
    public static synchronized SearchFactory getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance replaces the old one when the application context differs, which drops
        // the loaded lists.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SearchFactory(app);
        }
        return sInstance;
    }

    private SearchFactory(Context context) {
        mContext = context;
    }

    public boolean isAppsLoaded() {
        return mAppsLoaded;
    }

    public boolean hasContactsPermission() {
        return PermissionUtils.hasPermission(mContext, Manifest.permission.READ_CONTACTS);
    }

    /** Reads the apps and the contacts again. */
    public void reloadAll() {
        // Two loads, so START_LOAD is sent once and FULL_LOAD_OVER only after both finish.
        reloadApps();
        reloadAllContacts();
    }

    public void reloadApps() {
        load(APPS_PROVIDER, () -> {
            final List<AppInfo> apps = loadApps();
            // The list is read on the disk thread; only the swap and the loaded flag run on the
            // main thread.
            return () -> {
                mApps = apps;
                mAppsLoaded = true;
            };
        });
    }

    /** Reads the contacts again; without READ_CONTACTS the list becomes empty. */
    public void reloadAllContacts() {
        load(CONTACTS_PROVIDER, () -> {
            final List<SearchModels.ContactsModel> contacts = loadContacts();
            return () -> mContacts = contacts;
        });
    }

    /** The searchable app for the key, or null when it is not installed or excluded. */
    public AppInfo findApp(ComponentKey key) {
        if (key == null) return null;
        // Linear scan of the current list; the key of an excluded or removed app finds nothing.
        for (AppInfo app : mApps) {
            if (key.equals(app.getComponentKey())) return app;
        }
        return null;
    }

    /**
     * Apps whose label matches the query: labels starting with it first, then labels with a word
     * starting with it, then labels holding it; each group in label order. Case and accents are
     * ignored. An empty query matches nothing.
     */
    public List<AppInfo> searchApps(String query) {
        String q = normalize(query);
        List<AppInfo> result = new ArrayList<>();
        // Checked after normalizing, so a query of only spaces or only accent marks also matches
        // nothing.
        if (q.isEmpty()) return result;
        List<AppInfo> wordStart = new ArrayList<>();
        List<AppInfo> inside = new ArrayList<>();
        for (AppInfo app : mApps) {
            int rank = matchRank(app.title, q);
            // One pass fills three groups; since mApps is kept in label order, each group stays in
            // label order.
            if (rank == 0) result.add(app);
            else if (rank == 1) wordStart.add(app);
            else if (rank == 2) inside.add(app);
        }
        result.addAll(wordStart);
        result.addAll(inside);
        return result;
    }

    /** Contacts whose name matches the query, favorites and recently contacted first. */
    public List<SearchModels.ContactsModel> searchContacts(String query) {
        String q = normalize(query);
        List<SearchModels.ContactsModel> result = new ArrayList<>();
        if (q.isEmpty()) return result;
        for (SearchModels.ContactsModel c : mContacts) {
            // Any rank from 0 to 2 counts; for contacts the rank does not affect the order.
            if (matchRank(c.name, q) >= 0) result.add(c);
        }
        return ListUtils.INSTANCE.sortContacts(result);
    }

    private interface Loader {
        /** Runs on the disk thread; returns what to apply on the main thread. */
        Runnable load();
    }

    private void load(final String providerClass, final Loader loader) {
        // Only the first of overlapping loads announces START_LOAD. Example: reloadAll moves the
        // counter from 0 to 1 (broadcast) then from 1 to 2 (none).
        if (mPendingLoads.getAndIncrement() == 0) send(new Intent(ACTION_START_LOAD));
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Runnable apply;
            try {
                apply = loader.load();
            } catch (RuntimeException e) {
                Log.e(TAG, "Search data not loaded: " + providerClass, e);
                apply = null;
            }
            final Runnable result = apply;
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // Applying, broadcasting and decrementing run on the main thread in this order, so
                // a LOAD_OVER listener already sees the new list.
                if (result != null) result.run();
                send(new Intent(ACTION_LOAD_OVER).putExtra(EXTRA_CLASS, providerClass));
                // Whichever load finishes last, of either kind, sends FULL_LOAD_OVER.
                if (mPendingLoads.decrementAndGet() == 0) send(new Intent(ACTION_FULL_LOAD_OVER));
            });
        });
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private List<AppInfo> loadApps() {
        PackageManager pm = mContext.getPackageManager();
        // Activities that answer the launcher's main intent, for the current user only.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(main, 0);
        UserHandle user = Process.myUserHandle();
        IconCache iconCache = LauncherAppState.getInstance(mContext).getIconCache();
        List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo ri : activities) {
            if (ri.activityInfo == null) continue;
            ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            // Apps excluded from search are dropped before any icon work.
            if (CMMAppFilter.isExcludedSearch(mContext, new ComponentKey(cn, user))) continue;
            AppInfo app = new AppInfo(cn, ri.loadLabel(pm), user);
            // Asks the launcher's icon cache for this app's title and icon before it is listed.
            iconCache.getTitleAndIcon(app, false);
            apps.add(app);
        }
        final Collator collator = Collator.getInstance();
        // A collator for the default locale orders labels by language rules rather than by raw
        // character codes; the search groups keep this order.
        Collections.sort(apps, (a, b) -> collator.compare(String.valueOf(a.title), String.valueOf(b.title)));
        return apps;
    }

    private List<SearchModels.ContactsModel> loadContacts() {
        List<SearchModels.ContactsModel> contacts = new ArrayList<>();
        // Without READ_CONTACTS the list comes back empty, which clears the contacts when applied.
        if (!hasContactsPermission()) return contacts;
        ContentResolver resolver = mContext.getContentResolver();
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.TIMES_CONTACTED,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.STARRED,
        };
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC")) {
            // The try closes the cursor on every exit; a null cursor gives an empty list.
            if (c == null) return contacts;
            // getColumnIndex returns -1 for a missing column; each field then falls back to 0,
            // null or false below.
            int idCol = c.getColumnIndex(ContactsContract.Contacts._ID);
            int keyCol = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            int nameCol = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
            int photoCol = c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
            int timesCol = c.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED);
            int lastCol = c.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED);
            int starCol = c.getColumnIndex(ContactsContract.Contacts.STARRED);
            while (c.moveToNext()) {
                String name = nameCol < 0 ? null : c.getString(nameCol);
                // Rows without a display name are skipped, since search matches contacts by name
                // only.
                if (TextUtils.isEmpty(name)) continue;
                contacts.add(new SearchModels.ContactsModel(
                        idCol < 0 ? 0 : c.getLong(idCol),
                        keyCol < 0 ? null : c.getString(keyCol),
                        name,
                        photoCol < 0 ? null : c.getString(photoCol),
                        timesCol < 0 ? 0 : c.getInt(timesCol),
                        lastCol < 0 ? 0 : c.getLong(lastCol),
                        starCol >= 0 && c.getInt(starCol) != 0));
            }
        } catch (SecurityException e) {
            // Thrown when the permission is lost between the check and the query; whatever was
            // read before it is returned.
            Log.w(TAG, "Contacts not readable", e);
        }
        return contacts;
    }

    /**
     * 0: the text starts with the query; 1: one of its words does; 2: it holds the query
     * elsewhere; -1: no match.
     */
    private static int matchRank(CharSequence text, String normalizedQuery) {
        // A null label never matches.
        if (text == null) return -1;
        String t = normalize(text.toString());
        int at = t.indexOf(normalizedQuery);
        if (at < 0) return -1;
        // Example: with query "ca", "calendar" gives 0, "google calendar" gives 1 because a match
        // follows a space, and "arcade" gives 2 because its only match follows a letter.
        if (at == 0) return 0;
        while (at > 0) {
            if (!Character.isLetterOrDigit(t.charAt(at - 1))) return 1;
            // Looks for a later occurrence that starts a word; indexOf returns -1 when none is
            // left, which ends the loop.
            at = t.indexOf(normalizedQuery, at + 1);
        }
        return 2;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter and a mark, and removing the marks makes
        // "Café" match "cafe"; lowercasing uses the default locale.
        String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.getDefault());
    }
}
