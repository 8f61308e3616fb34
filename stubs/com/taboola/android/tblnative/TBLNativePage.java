// Stand-in for the Taboola SDK (ad and content service, not used here): a page of native
// recommendations, from which units for its placements are built.
package com.taboola.android.tblnative;

import android.graphics.drawable.Drawable;

import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.listeners.TBLNativeListener;

public class TBLNativePage {

    private final String sourceType;
    private final String pageUrl;
    private Drawable imagePlaceholder;

    public TBLNativePage(String sourceType, String pageUrl) {
        this.sourceType = sourceType;
        this.pageUrl = pageUrl;
    }

    /**
     * The image shown while an item's thumbnail loads.
     */
    public void setImagePlaceholder(Drawable imagePlaceholder) {
        this.imagePlaceholder = imagePlaceholder;
    }

    public TBLNativeUnit build(String placementName, TBLPublisherInfo publisherInfo,
                               TBLRequestData requestData, TBLNativeListener listener) {
        return new TBLNativeUnit(placementName, requestData);
    }
}
