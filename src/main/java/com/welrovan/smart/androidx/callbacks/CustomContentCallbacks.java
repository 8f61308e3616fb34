package com.welrovan.smart.androidx.callbacks;

/**
 * What the workspace tells the page left of home (the custom content page) while it scrolls in
 * and out.
 */
public interface CustomContentCallbacks {
    /** 0 when the page is off screen, 1 when it fills the screen. */
    void onScrollProgressChanged(float progress);

    /** False while the page needs the horizontal touches itself. */
    boolean isScrollingAllowed();

    void onShow(boolean fromResume);

    void onHide();
}
