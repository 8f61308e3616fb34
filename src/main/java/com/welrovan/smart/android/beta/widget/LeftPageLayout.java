/*
 * Chooses in onCreate which news view fills the page, then forwards each IContentLeftPage call to
 * whichever of the two was built. The choice rests on WebViewUtils.initCurrentWebViewVersion: a
 * non-empty version string leads to NewsLayout, an empty one to NewsListLayout. Both views get the
 * same IOnNewsLayoutListener. Its search actions go to the hosting activity when that activity is
 * a LauncherGestureCallback, and its game action opens a web page in FullNewsActivity.
 */
package com.welrovan.smart.android.beta.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.R;
import com.welrovan.smart.android.news.WebViewUtils;

/**
 * The home screen's left page (layout custom_content_page, which Workspace.addToCustomContentPage
 * inflates). With a WebView on the device it holds the classic news feed (NewsLayout), else the
 * native news list (NewsListLayout); both carry the search bar, the weather line and the game
 * buttons.
 */
public class LeftPageLayout extends FrameLayout implements IContentLeftPage {

    /** Remote-config key (prefs "UserRemoteConfig") of the games page the game buttons open. */
    private static final String GAME_URL_KEY = "game_url";
    /**
     * Used when the remote-config entry is missing or empty.
     */
    private static final String DEFAULT_GAME_URL = "https://games.example/";

    /**
     * Each onCreate sets one of these two fields. The forwarding methods below null-check both,
     * since only the view that was built has anything to forward to.
     */
    private NewsLayout mNewsLayout;
    private NewsListLayout mNewsListLayout;

    public LeftPageLayout(Context context) {
        this(context, null);
    }

    public LeftPageLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftPageLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(Activity activity) {
        // Clears the view left by an earlier onCreate before the new one is added.
        removeAllViews();
        final IOnNewsLayoutListener listener = newsListener(activity);
        final String webVersion = WebViewUtils.initCurrentWebViewVersion(activity);
        if (!webVersion.isEmpty()) {
            // The version is stored in NewsLayout's static field before that layout is inflated
            // and created.
            NewsLayout.currentWebVersion = webVersion;
            NewsLayout.initTaboola();
            // Inflated with attachToRoot false and then added with addView, so the view is already
            // a child of this page when create runs.
            mNewsLayout = (NewsLayout) LayoutInflater.from(activity).inflate(R.layout.layout_news, this, false);
            addView(mNewsLayout);
            mNewsLayout.create(activity, listener);
        } else {
            NewsListLayout.initTaboola();
            mNewsListLayout = (NewsListLayout) LayoutInflater.from(activity).inflate(R.layout.layout_news_list, this, false);
            addView(mNewsListLayout);
            mNewsListLayout.create(activity, listener);
        }
    }

    /**
     * One listener shared by whichever news view is built. Each method looks up the host activity
     * at the moment it is called.
     */
    private IOnNewsLayoutListener newsListener(final Activity activity) {
        return new IOnNewsLayoutListener() {
            @Override
            public void onSearchSetting() {
                // When host returns null, the search request is skipped without any error.
                LauncherAction.LauncherGestureCallback host = host(activity);
                if (host != null) host.openSearchSettings("LeftPage");
            }

            @Override
            public void onSwitchToGameClicked() {
                // Read from prefs on every click, so a newer remote-config value applies without
                // recreating the page.
                String url = activity.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
                        .getString(GAME_URL_KEY, null);
                FullNewsActivity.openLink(activity, activity.getString(
                        com.welrovan.smart.android.beta.snakegame.R.string.left_games_title),
                        TextUtils.isEmpty(url) ? DEFAULT_GAME_URL : url);
            }

            @Override
            public void onSearchClicked() {
                LauncherAction.LauncherGestureCallback host = host(activity);
                if (host != null) host.openSearch("LeftPage");
            }
        };
    }

    /** The launcher that holds the page; null in another host. */
    @Nullable
    private static LauncherAction.LauncherGestureCallback host(Activity activity) {
        return activity instanceof LauncherAction.LauncherGestureCallback
                ? (LauncherAction.LauncherGestureCallback) activity : null;
    }

    @Override
    public void onShow() {
        if (mNewsLayout != null) mNewsLayout.onShow();
        if (mNewsListLayout != null) mNewsListLayout.onShow();
    }

    @Override
    public void onHide() {
        if (mNewsLayout != null) mNewsLayout.onHide();
        if (mNewsListLayout != null) mNewsListLayout.onHide();
    }

    @Override
    public void resetScroll() {
        if (mNewsLayout != null) {
            // The ids are looked up on each call, and a step is skipped when its layout has no
            // such view. scrollTo and scrollToPosition both jump to the top without animation.
            NestedScrollView scroll = mNewsLayout.findViewById(R.id.scroll_news);
            if (scroll != null) scroll.scrollTo(0, 0);
        }
        if (mNewsListLayout != null) {
            RecyclerView list = mNewsListLayout.findViewById(R.id.recycler_news);
            if (list != null) list.scrollToPosition(0);
        }
    }

    @Override
    public boolean isGamePlaying() {
        // Games open in their own screen, so the page never keeps the horizontal touches.
        return false;
    }

    @Override
    public void resetWebView() {
        // Only the WebView-based feed is reset; with the native list this call does nothing.
        if (mNewsLayout != null) mNewsLayout.resetWebview();
    }

    @Override
    public void destroy() {
        // Forwards to the view that was built; the page itself holds nothing else to release.
        if (mNewsLayout != null) mNewsLayout.destroy();
        if (mNewsListLayout != null) mNewsListLayout.destroy();
    }
}
