/*
 * Loads one URL in a WebView screen with a title and a progress bar. The two static openers build
 * the intent. onCreate reads the URL and optional title back, and finishes at once when the URL is
 * empty. Otherwise it wires a WebViewClient that shows and hides the bar and a WebChromeClient
 * that feeds it progress. Back steps through the page history before closing the screen, and
 * onDestroy stops and destroys the WebView.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovan.smart.android.beta.snakegame.R;

/**
 * Web view screen for a news article or a help page, with a title bar, a back button and a
 * loading bar.
 */
public class FullNewsActivity extends Activity {

    /**
     * Intent extra keys shared by the openers and onCreate.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private WebView mWebView;
    private ProgressBar mProgress;
    private TextView mTitle;

    /**
     * Opens an article tapped in the news feed.
     */
    public static void openTaboola(Activity activity, String url) {
        // A null activity or an empty URL starts nothing; no title extra is set, so the page
        // supplies its own title.
        if (activity == null || TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(activity, FullNewsActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Opens a page with a fixed title, from any context.
     */
    public static void openLink(Context context, String title, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, FullNewsActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);
        mWebView = findViewById(R.id.full_news_webview);
        mProgress = findViewById(R.id.full_news_progress);
        mTitle = findViewById(R.id.full_news_title);
        findViewById(R.id.full_news_back).setOnClickListener(v -> onBackPressed());

        final String url = getIntent().getStringExtra(EXTRA_URL);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a URL there is nothing to show, so the screen closes before the WebView is set
        // up; mWebView is already found, so onDestroy still destroys it.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // A title passed in stays for the whole visit; otherwise the URL shows until a page
        // reports its own title.
        final boolean fixedTitle = !TextUtils.isEmpty(title);
        mTitle.setText(fixedTitle ? title : url);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                mProgress.setVisibility(View.GONE);
                // A page with an empty title leaves the previous text in place.
                if (!fixedTitle && !TextUtils.isEmpty(view.getTitle())) {
                    mTitle.setText(view.getTitle());
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgress.setProgress(newProgress);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // mWebView is null once onDestroy has run.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            // Cleared so that onBackPressed and any later onDestroy skip the destroyed view.
            mWebView = null;
        }
        super.onDestroy();
    }
}
