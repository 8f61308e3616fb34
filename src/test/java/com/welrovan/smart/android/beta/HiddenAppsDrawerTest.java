/*
 * Checks that ticking an app in the Hidden apps settings page removes it from both the all-apps
 * drawer and search, and that ticking it again brings it back. Each round opens settings on that
 * page and clicks the app's row. It then plays the launcher's return as a pause and resume that
 * must finish home and start it again, rebuilds process state, and starts home anew. Labels are
 * read as TextView text, both from the drawer and from the laid-out search list.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.launcher3.LauncherState;
import com.welrovan.smart.android.beta.settings.ui.HiddenAppsFragment;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** An app ticked in Hidden apps leaves the drawer and search, and comes back when unticked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerTestShadow.class)
public class HiddenAppsDrawerTest {
    /**
     * This is the test application; freshProcessState rebuilds the singletons from it before each
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcessState(context);
    }

    /** Opens Hidden apps from settings and taps the row of the given app. */
    private static void tapInHiddenApps(Context context, String label) throws Exception {
        // EXTRA_ID picks the settings page to open. visible() attaches the window so the
        // fragment's views can be found.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps)).setup().visible().get();
        CoreTestSupport.settle();
        RecyclerView list = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            // The list comes from whichever HiddenAppsFragment is attached. If none is, list stays
            // null and the measure below throws.
            if (f instanceof HiddenAppsFragment) list = f.requireView().findViewById(com.welrovan.smart.android.beta.widget.R.id.recyclerView);
        }
        // A RecyclerView binds no rows until it is measured and laid out. A 1080 by 1920 pass
        // binds enough rows for the test's two apps to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose texts include the label is clicked, so two rows with the same label
            // would both toggle.
            if (texts(list.getChildAt(i)).contains(label)) list.getChildAt(i).performClick();
        }
        CoreTestSupport.settle();
    }

    /** The launcher restarts itself when it comes back (a new process), and shows the drawer and search again. */
    private Activity comeBack(Activity home) throws Exception {
        // The pause and resume are the trigger, and the asserts require resume to finish home and
        // start the same component again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(home.isFinishing());
        assertEquals(home.getComponentName(), shadowOf(home).getNextStartedActivity().getComponent());
        // State is reset before the new start, as in a new process, so the drawer is built from
        // stored settings rather than cached objects.
        CoreTestSupport.freshProcessState(context);
        return CoreTestSupport.startHome(context);
    }

    private static List<String> searchFor(Activity home, String query) throws Exception {
        ((Launcher) home).getStateManager().goToState(LauncherState.SEARCH, false);
        CoreTestSupport.settle();
        EditText input = home.findViewById(com.android.launcher3.R.id.search_input);
        input.setText(query);
        CoreTestSupport.settle();
        RecyclerView rv = home.findViewById(com.android.launcher3.R.id.search_list_view);
        // A 4000-pixel-tall pass lets every result row bind, because texts only sees views that
        // exist.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return texts(rv);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Any TextView counts, buttons included, and children are read in index order.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void hiddenAppLeavesDrawerAndSearchUntilUnhidden() throws Exception {
        CoreTestSupport.installApp(context, "com.example.secret", "Secret", ApplicationInfo.CATEGORY_UNDEFINED);
        CoreTestSupport.installApp(context, "com.example.clock", "Clock", ApplicationInfo.CATEGORY_UNDEFINED);
        CoreTestSupport.setOnboardingDone(context);
        Activity home = CoreTestSupport.startHome(context);
        assertTrue(CoreTestSupport.shownLabels(home).contains("Secret"));

        tapInHiddenApps(context, "Secret");
        home = comeBack(home);
        List<String> drawer = CoreTestSupport.shownLabels(home);
        assertTrue(drawer.toString(), drawer.contains("Clock"));
        assertFalse(drawer.toString(), drawer.contains("Secret"));
        assertFalse(searchFor(home, "secr").contains("Secret"));

        // The same row is tapped again, which unticks it, so Secret should return to both lists.
        tapInHiddenApps(context, "Secret");
        home = comeBack(home);
        assertTrue(CoreTestSupport.shownLabels(home).contains("Secret"));
        assertTrue(searchFor(home, "secr").contains("Secret"));
    }
}
