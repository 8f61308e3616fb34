package com.welrovan.smart.androidx.search;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared steps of the search tests: installing apps, waiting for loads, reading the list. */
final class SearchTestSupport {
    private SearchTestSupport() {
    }

    /** Makes a launchable activity known to the package manager. */
    static ComponentName installApp(Context context, String pkg, String label) {
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = cn.getClassName();
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = pkg;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = ai;
        ri.nonLocalizedLabel = label;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, ri);
        return cn;
    }

    /** Waits for the disk thread's queued loads, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AppExecutors.INSTANCE.executeOnIoThread(latch::countDown);
            if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("disk thread stuck");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the search host and lets its loads finish. */
    static SearchHostActivity open() throws InterruptedException {
        SearchHostActivity activity = Robolectric.buildActivity(SearchHostActivity.class).setup().visible().get();
        settle();
        return activity;
    }

    /** Types the query into the search box and returns the texts shown once it is handled. */
    static List<String> type(SearchHostActivity activity, String query) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.search_input)).setText(query);
        settle();
        return shownTexts(activity);
    }

    /** Lays the results list out and returns the texts it shows, in order. */
    static List<String> shownTexts(SearchHostActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.search_list_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) collect(rv.getChildAt(i), texts);
        return texts;
    }

    /** The shown view whose text is exactly the given one. */
    static View findShown(SearchHostActivity activity, String text) {
        RecyclerView rv = activity.findViewById(R.id.search_list_view);
        shownTexts(activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            List<String> t = new ArrayList<>();
            collect(v, t);
            if (t.contains(text)) return v;
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
