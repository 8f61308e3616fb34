package com.welrovan.smart.android.news;

/**
 * A launcher activity that hosts web content on its left page. Told when the WebView changed
 * under it, so it can restart.
 */
public interface BaseWebLauncher {
    void shouldRestartUpdated();
}
