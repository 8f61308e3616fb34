/*
 * Shows a news screen with a trending section, a search bar and two floating items that hide once
 * the scroll passes 75 dp, above a Taboola classic feed unit held in frameRootLayout. onShow
 * drives the feed: it refreshes the trending section and checks the network, inflateTaboola asks
 * hasWebview whether the WebView version still matches the one last recorded, setupTaboola builds
 * the unit if none exists, and content is then fetched or updated. The feedLoaded and lastOpenTime
 * fields, written by the unit's listener and by onShow, decide through shouldReload whether
 * content is requested again. A main-thread Handler runs delayed show and close runnables, and the
 * show, hide, reset and destroy paths clear pending ones first.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.theme.view.FloatingActionButton;
import com.welrovan.smart.android.beta.weather.common.WeatherApi;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;

import java.util.HashMap;
import java.util.Map;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsLayout extends FrameLayout {

    private TBLClassicUnit mTaboolaWidget;
    /**
     * Static, so it is shared by every instance. Only initTaboola sets it, and while it is false
     * hasWebview hides the container and stops before any unit is built.
     */
    private static boolean taboolaReady = false;
    private NestedScrollView mScrollView;
    /**
     * Set by the listener when content completes or the unit grows past 100. Cleared by
     * setupTaboola, resetWebview and onShow when there is no network, and read by shouldReload and
     * isTaboola.
     */
    private boolean feedLoaded = false;
    private FrameLayout frameRootLayout;
    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;
    private int width = 0;
    private int max = 0;
    private TrendingLayout mLayout;
    /**
     * Millisecond timestamp of the last fetch, update or successful receive. Starting at 0 makes
     * the first shouldReload call true.
     */
    private long lastOpenTime = 0;
    /**
     * Static WebView versionName from the last completed check. While it is empty, hasWebview
     * skips the comparison and reports the feed as available.
     */
    public static String currentWebVersion = "";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held in fields so that postDelayed and removeCallbacksAndMessages always act on the same
     * instances. getDelayedCloseRunnable exposes the close one to callers.
     */
    private final Runnable delayedRunnable = this::onShow;
    private final Runnable delayedCloseRunnable = this::resetWebview;

    public static void initTaboola() {
        Taboola.init(new TBLPublisherInfo("YOUR_CLASSIC_PUBLISHER_ID"));
        taboolaReady = true;
    }

    /**
     * Tears down the unit and hides the container. Any exception is swallowed, including one
     * thrown when the views were never inflated and frameRootLayout is still null.
     */
    public void resetWebview() {
        try {
            Log.e("AA", "resetWebview=>" + (mTaboolaWidget != null));
            // Drops any queued delayed show, so that a pending onShow cannot rebuild the unit
            // straight after this reset.
            mHandler.removeCallbacksAndMessages(null);
            feedLoaded = false;
            frameRootLayout.removeAllViews();
            if (mTaboolaWidget != null) mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
            frameRootLayout.setVisibility(GONE);
        } catch (Exception ignored) {

        }
    }

    public NewsLayout(Context context) {
        this(context, null);
    }

    public NewsLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every id must exist in the inflated layout; otherwise btnFab is null and the next call
        // throws.
        mScrollView = findViewById(R.id.scroll_news);
        frameRootLayout = findViewById(R.id.frame_in_taboola);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
        mLayout = findViewById(R.id.trending);
    }

    public Runnable getDelayedCloseRunnable() {

        return delayedCloseRunnable;
    }

    public interface WebviewCheckCallback {
        void onAvailable(boolean available);
    }

    /**
     * Has three outcomes. Before initTaboola it hides the container and never calls the callback,
     * so inflateTaboola's onDone does not run. With no recorded version it calls back true at
     * once. Otherwise it reads the version on a worker thread and compares it. Example: stored
     * "120.0.1" and read "121.0.2" give false, and "121.0.2" is stored, so the next check matches.
     */
    private void hasWebview(Activity activity, WebviewCheckCallback callback) {
        if (!taboolaReady) {
            Log.e("AA", "Not Ready yet=>" + currentWebVersion + " " + (mTaboolaWidget != null));
            frameRootLayout.setVisibility(GONE);
            return;
        }
        if (currentWebVersion.isEmpty()) {
            Log.e("AA", "Version not available yet=>" + currentWebVersion + " " + (mTaboolaWidget != null));
            callback.onAvailable(true);
            return;
        }
        new Thread(() -> {
            String webViewVersion = WebViewUtils.initCurrentWebViewVersion(activity);
            // If the read fails, initCurrentWebViewVersion returns "", so this is false and "" is
            // stored. The next check then takes the empty-version branch and reports true.
            boolean available = webViewVersion.equals(currentWebVersion);
            // The stored version is updated and the callback runs through executeOnMainThread, not
            // on the worker thread.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                currentWebVersion = webViewVersion;
                callback.onAvailable(available);
            });
        }).start();
    }

    /**
     * When the version matches, it builds a unit only if none exists. On a mismatch it destroys
     * the unit, hides the container and asks a BaseWebLauncher host to restart. onDone runs after
     * either branch.
     */
    private void inflateTaboola(Activity activity, Runnable onDone) {
        try {
            hasWebview(activity, available -> {
                Log.e("AA", "available=>" + available + " " + (mTaboolaWidget != null));
                if (available) {
                    if (mTaboolaWidget == null) {
                        frameRootLayout.removeAllViews();
                        setupTaboola(activity);
                    }
                } else {
                    frameRootLayout.removeAllViews();
                    if (mTaboolaWidget != null) {
                        mTaboolaWidget.clear();
                        mTaboolaWidget.onDestroy();
                    }
                    frameRootLayout.setVisibility(GONE);
                    mTaboolaWidget = null;
                    if (activity instanceof BaseWebLauncher) {
                        ((BaseWebLauncher) activity).shouldRestartUpdated();
                    }
                }
                onDone.run();
            });
        } catch (Exception e) {
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
        }
    }

    /**
     * Stores the screen width and wires the settings, game and search clicks. The scroll listener
     * compares scrollY with 75 dp converted to pixels: if that is 150 px, a scrollY of 151 hides
     * both floating items and 150 shows them.
     */
    public void create(Activity activity, IOnNewsLayoutListener clickListener) {
        final Resources res = getResources();
        width = res.getDisplayMetrics().widthPixels;
        mLayout.findViewById(R.id.btn_open_settings).setOnClickListener(v -> clickListener.onSearchSetting());
        mLayout.create(activity);
        btnFab.setOnClickListener(v -> clickListener.onSwitchToGameClicked());
        final TextView search = findViewById(R.id.mt_searchbar);
        search.setTextColor(0xFF595959);
        search.setOnClickListener(v -> clickListener.onSearchClicked());
        final int hideOffset = Utils.dpToPx(activity.getResources(), 75);
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > hideOffset) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        });
    }

    /**
     * Builds the classic unit, attaches it and sets the extra properties. It then leaves the
     * container INVISIBLE, so onShow sees it as not visible, takes the first-show branch, makes it
     * VISIBLE and calls fetchContent.
     */
    private void setupTaboola(@NonNull Activity hostActivity) {
        if (frameRootLayout == null) return;
        feedLoaded = false;
        // Create a listener to Classic unit events
        TBLClassicListener listener = new TBLClassicListener() {

            // Sponsored items are left to Taboola; organic ones open in FullNewsActivity
            @Override
            public boolean onItemClick(String placement, String itemId,
                                       String clickUrl, boolean organic, String context) {
                if (!organic) return true;
                // Opens the full article only while the host activity is still alive.
                if (hostActivity != null && !hostActivity.isDestroyed() && !hostActivity.isFinishing()) {
                    FullNewsActivity.openTaboola(hostActivity, clickUrl);
                }
                return false;
            }

            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
                feedLoaded = true;
            }

            // Remember when the feed last received content
            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
                // A successful receive also restarts the 15-minute window used by shouldReload.
                lastOpenTime = System.currentTimeMillis();
            }

            @Override
            public void onAdReceiveFail(String description) {
                super.onAdReceiveFail(description);
            }

            @Override
            public void onEvent(int visibility, String context) {
                super.onEvent(visibility, context);
            }

            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
            }

            // The feed counts as loaded once it is taller than 100
            @Override
            public void onResize(int rHeight) {
                super.onResize(rHeight);
                // The same callback can also turn feedLoaded back to false when the height is 100
                // or less.
                feedLoaded = rHeight > 100;
            }
        };
        // Instantiate a `TBLClassicPage` object by using the page URL and the page type
        TBLClassicPage classicPage = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.welrovan.smart.android.beta", "article");
        classicPage.setTargetType("mix");
        // Build the classic unit with the placement name, mode and listener
        mTaboolaWidget = classicPage.build(hostActivity, "Feed App below main column thumbnails", "alternating-thumbnails-a", 2, listener);
        mTaboolaWidget.setProgressBarEnabled(true);
        mTaboolaWidget.setProgressBarDuration(1.0f);
        mTaboolaWidget.setProgressBarColor(0xFFDE454E);
        frameRootLayout.setVisibility(VISIBLE);
        frameRootLayout.addView(mTaboolaWidget);
        Map<String, String> extraProperties = new HashMap<>();
        extraProperties.put("useOnlineTemplate", "true");
        mTaboolaWidget.setUnitExtraProperties(extraProperties);
        frameRootLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * True when at least 900,000 ms (15 minutes) have passed since lastOpenTime, or when the feed
     * is not loaded. Example: a loaded feed last fetched 10 minutes ago gives false; 16 minutes
     * ago gives true.
     */
    private boolean shouldReload() {
        return ((System.currentTimeMillis() - lastOpenTime) >= (1000 * 60 * 15)) || !feedLoaded;
    }

    /**
     * The returned value reflects the network state and visibility at the time of the call, not
     * the result of the asynchronous check, which may finish later on the main thread.
     */
    public boolean onShow() {
        mHandler.removeCallbacksAndMessages(null);
        if (!(getContext() instanceof Activity)) return false;
        Activity activity = (Activity) getContext();
        if (mLayout != null) {
            mLayout.update();
        }
        boolean isAvail = WeatherApi.INSTANCE.isNetworkAvailable(activity);
        inflateTaboola(activity, () -> {
            if (mTaboolaWidget != null) {
                if (isAvail) {
                    // Already showing a loaded feed, so stale content is refreshed in place with
                    // updateContent and the view scrolls to the top. Otherwise this is a first
                    // show: the container is made visible and fetchContent is called when a reload
                    // is due.
                    if (frameRootLayout.getVisibility() == VISIBLE && feedLoaded) {
                        if (mTaboolaWidget != null && shouldReload()) {
                            mTaboolaWidget.updateContent();
                            lastOpenTime = System.currentTimeMillis();
                            mScrollView.smoothScrollTo(0, 0);
                        }
                    } else {
                        frameRootLayout.setVisibility(VISIBLE);
                        if (shouldReload()) {
                            mTaboolaWidget.fetchContent();
                            lastOpenTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    // With no network, the unit is destroyed and nulled so that the next show with
                    // network builds a fresh one.
                    feedLoaded = false;
                    frameRootLayout.removeAllViews();
                    mTaboolaWidget.onDestroy();
                    mTaboolaWidget = null;
                    frameRootLayout.setVisibility(GONE);
                }
            }
        });
        return isAvail || frameRootLayout.getVisibility() == VISIBLE;
    }

    /**
     * Clears pending runnables, detaches the views and destroys the unit, but leaves the
     * container's visibility and the mTaboolaWidget reference as they are.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        frameRootLayout.removeAllViews();
        if (mTaboolaWidget != null) {
            mTaboolaWidget.onDestroy();
        }
    }

    public boolean isTaboola() {
        return WeatherApi.INSTANCE.isNetworkAvailable(getContext()) && feedLoaded;
    }

    /**
     * Schedules resetWebview 10 s after hiding. A show within that window clears the handler and
     * cancels it; for example, hiding and then showing 8 s later keeps the unit.
     */
    public void onHide() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(delayedCloseRunnable, (10 * 1000));
    }

    /**
     * Runs onShow after 5 s, and also cancels any pending close.
     */
    public void onShowDelayed() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(delayedRunnable, 5 * 1000);
    }
}
