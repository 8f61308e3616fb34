// Stand-in for the Taboola SDK (ad and content service, not used here): a page of classic
// (ready-made view) placements.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {

    private final String pageUrl;
    private final String pageType;
    private String targetType;

    TBLClassicPage(String pageUrl, String pageType) {
        this.pageUrl = pageUrl;
        this.pageType = pageType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public TBLClassicUnit build(Context context, String placementName, String mode, int placementType,
                                TBLClassicListener listener) {
        return new TBLClassicUnit(context, placementName, listener);
    }
}
