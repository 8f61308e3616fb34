/*
 * Checks that search lists installed apps whose labels match the typed query, leaves out an app
 * marked as hidden from search even though it matches, and adds a row offering a web search for
 * the query.
 */
package com.welrovan.smart.androidx.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchAppsTest {

    @Test
    public void typingListsMatchingAppButNotExcludedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchTestSupport.installApp(context, "com.example.notes", "Notes Pro");
        ComponentName hidden = SearchTestSupport.installApp(context, "com.example.notebook", "Notebook");
        SearchTestSupport.installApp(context, "com.example.maps", "Maps");
        // Marks only the second app as hidden from search; it stays installed.
        CMMAppFilter.hideComponentSearch(context, new ComponentKey(hidden, Process.myUserHandle()), true);

        List<String> shown = SearchTestSupport.type(SearchTestSupport.open(), "note");
        assertTrue(shown.toString(), shown.contains("Notes Pro"));
        assertFalse(shown.toString(), shown.contains("Notebook"));
        // Maps does not match "note", so it must be absent too.
        assertFalse(shown.toString(), shown.contains("Maps"));
        // The web-search row wraps the query in curly quotes.
        assertTrue(shown.toString(), shown.contains("Search the web for \u201Cnote\u201D"));
    }
}
