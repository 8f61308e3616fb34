package com.welrovan.smart.android.beta.widget;

import android.app.Activity;

/**
 * The home screen's left page, as the launcher drives it: created once after
 * Workspace.addToCustomContentPage returns it, then shown and hidden as the user scrolls to it.
 */
public interface IContentLeftPage {

    void onCreate(Activity activity);

    void onShow();

    void onHide();

    /** Back to the top, so the page is hidden from its top. */
    void resetScroll();

    /** True while a game on the page needs the horizontal touches. */
    boolean isGamePlaying();

    /** Drops the web content (the launcher asks for it when the WebView changes). */
    void resetWebView();

    void destroy();
}
