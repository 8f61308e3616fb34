/*
 * Registers a fake contacts provider that returns one starred contact, then opens search. Typing
 * "ali" without the contacts permission shows a prompt row asking for access and no contact. After
 * the permission is granted and the search view's permission-result handler runs, the contact's
 * name appears among the results. The provider must be registered before the search screen opens
 * and queries contacts.
 */
package com.welrovan.smart.androidx.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchContactsTest {

    /** Stands in for the system contacts provider: one starred person. */
    public static class OneContactProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are exactly the requested projection, so any projection the
            // search asks for is answered.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // Known columns get fixed values; any other requested column is null.
                    case ContactsContract.Contacts._ID: row[i] = 7L; break;
                    case ContactsContract.Contacts.LOOKUP_KEY: row[i] = "lookup-7"; break;
                    case ContactsContract.Contacts.DISPLAY_NAME_PRIMARY: row[i] = "Alice Walker"; break;
                    // 1 marks the contact as starred.
                    case ContactsContract.Contacts.STARRED: row[i] = 1; break;
                    default: row[i] = null;
                }
            }
            // One row is returned whatever the uri, selection or sort order, so every contacts
            // query finds this person.
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contactShowsAfterPermissionIsGranted() throws Exception {
        // Registered under the contacts authority, so the app's contacts queries reach this
        // provider.
        Robolectric.setupContentProvider(OneContactProvider.class, ContactsContract.AUTHORITY);
        SearchHostActivity activity = SearchTestSupport.open();
        // At this point the contacts permission has not been granted.
        List<String> before = SearchTestSupport.type(activity, "ali");
        assertFalse(before.toString(), before.contains("Alice Walker"));
        assertTrue(before.toString(), before.contains("Allow access to contacts to find people here"));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // What the launcher does with the result of the search permission request (988).
        activity.getSearchView().onRequestPermissionsResultHandle();
        // Runs the reload that the permission handler queued, together with what it posts back to
        // the main thread.
        SearchTestSupport.settle();

        // Reads the list without typing again; the query "ali" is still in the search box.
        List<String> after = SearchTestSupport.shownTexts(activity);
        assertTrue(after.toString(), after.contains("Alice Walker"));
    }
}
