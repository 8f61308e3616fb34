/*
 * Builds the launcher's left page from its layout the way the launcher does, calling onCreate and
 * then onShow, after setting Wi-Fi connectivity, a stored location and a just-written weather
 * cache. Two tests wait for a known feed headline by walking the view tree and check the weather
 * line. One installs a fake WebView package, taps the headline and checks the article activity and
 * its URL; the other skips the WebView and checks the native list. A third test checks the WebView
 * version helpers against that fake package.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.widget.LeftPageLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LeftPageFeedTest {

    /**
     * A new test instance, and so a new activity, is made for each test method, so state does not
     * leak between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void leftPageShowsFeedAndTapOpensArticle() throws Exception {
        // Installed before the page is built, because the page chooses its form when it is created
        // and shown.
        installWebView();
        LeftPageLayout page = showLeftPage();

        TextView row = waitForText(page, "How to keep your phone's battery healthy for longer");
        assertNotNull("feed item shown", row);
        // The cached temperature of 52.0 is shown as "52°F".
        assertEquals("52°F", ((TextView) page.findViewById(
                com.welrovan.smart.android.beta.snakegame.R.id.left_weather_temp)).getText().toString());

        row.performClick();
        // If the click started nothing, this is null and the next line fails with a
        // NullPointerException.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/news/battery-care", started.getStringExtra(FullNewsActivity.EXTRA_URL));
    }

    /** Without a WebView the page is the native list, with the same weather line. */
    @Test
    public void withoutWebViewTheListShowsFeedAndWeather() throws Exception {
        LeftPageLayout page = showLeftPage();
        // Here the page is also attached to the activity's window.
        activity.setContentView(page);

        assertNotNull("feed item shown", waitForText(page, "How to keep your phone's battery healthy for longer"));
        assertEquals("52°F", ((TextView) page.findViewById(
                com.welrovan.smart.android.beta.snakegame.R.id.left_weather_temp)).getText().toString());
    }

    @Test
    public void aCurrentWebViewPassesTheVersionChecks() {
        installWebView();
        assertTrue(WebViewUtils.isWebViewVersionValid());
        assertTrue(WebViewUtils.disableWebDirectory());
    }

    private static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // A current version name, so that both version checks pass.
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Online, with a stored place and an hour-fresh weather cache, so the weather line asks no server. */
    private LeftPageLayout showLeftPage() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Seconds, matching the cache's dt field; the entry is zero seconds old and well within
        // the hour.
        long now = System.currentTimeMillis() / 1000L;
        activity.getSharedPreferences("Weather", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", 51.5f).putFloat("longitude", -0.12f)
                .putString("weather_cache", "{\"dt\":" + now + ",\"name\":\"London\",\"main\":{\"temp\":52.0}}")
                .commit();

        // What Workspace.addToCustomContentPage and the launcher do with the page.
        LeftPageLayout page = (LeftPageLayout) LayoutInflater.from(activity)
                .inflate(com.welrovan.smart.android.beta.snakegame.R.layout.custom_content_page, null);
        // onCreate must come before onShow, as the launcher calls them.
        page.onCreate(activity);
        page.onShow();
        return page;
    }

    private static TextView waitForText(View page, String text) throws InterruptedException {
        TextView found = null;
        for (int i = 0; i < 200 && found == null; i++) {
            // idleFor also advances the looper's clock by 20 ms, so delayed posts run, which
            // idle() alone would not do; 200 rounds allow about 4 s of fake time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            found = findText(page, text);
            if (found == null) Thread.sleep(20);
        }
        return found;
    }

    private static TextView findText(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text with spans still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when neither this view nor any of its descendants holds the text.
        return null;
    }
}
