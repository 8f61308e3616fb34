package com.welrovan.smart.android.news;

/**
 * Clicks on the news page that the host handles.
 */
public interface IOnNewsLayoutListener {
    void onSearchSetting();

    void onSwitchToGameClicked();

    void onSearchClicked();
}
