/*
 * Checks that an app launched from search results joins a recent-apps row. The row is absent
 * before any launch, and after the app is launched and the search view is hidden and shown again,
 * it lists the launched app but not an installed app that was never launched.
 */
package com.welrovan.smart.androidx.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchRecentAppsTest {

    @Test
    public void launchedAppJoinsRecentRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName calc = SearchTestSupport.installApp(context, "com.example.calc", "Calculator");
        SearchTestSupport.installApp(context, "com.example.clock", "Clock");
        SearchHostActivity activity = SearchTestSupport.open();
        ActivitySearchContainerView<SearchHostActivity> search = activity.getSearchView();
        // Shown once before any launch, so the recent row has nothing to list yet.
        search.onVisible();
        assertFalse(SearchTestSupport.shownTexts(activity).contains("Recent apps"));

        SearchTestSupport.type(activity, "calc");
        View app = SearchTestSupport.findShown(activity, "Calculator");
        assertNotNull(app);
        app.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The click launched exactly the installed calculator component.
        assertEquals(calc, started.getComponent());

        // Hiding and showing again makes the view rebuild its content, now with the recent launch.
        search.onHidden();
        search.onVisible();
        SearchTestSupport.settle();
        List<String> shown = SearchTestSupport.shownTexts(activity);
        assertTrue(shown.toString(), shown.contains("Recent apps"));
        assertTrue(shown.toString(), shown.contains("Calculator"));
        // Clock was installed but never launched, so it stays out of the recent row.
        assertFalse(shown.toString(), shown.contains("Clock"));
    }
}
