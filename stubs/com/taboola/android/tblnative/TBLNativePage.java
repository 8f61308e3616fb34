// Stand-in for the Taboola SDK (ad and content service, not used here): a page of native
// recommendations, from which units for its placements are built.
package com.taboola.android.tblnative;

import android.app.ActivityThread;
import android.graphics.drawable.Drawable;

import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.listeners.TBLNativeListener;

public class TBLNativePage {

    public TBLNativePage(String sourceType, String pageUrl) {
    }

    public void setImagePlaceholder(Drawable imagePlaceholder) {
    }

    /** The unit reads the sample feed from the application's assets. */
    public TBLNativeUnit build(String placementName, TBLPublisherInfo publisherInfo,
                               TBLRequestData requestData, TBLNativeListener listener) {
        return new TBLNativeUnit(ActivityThread.currentApplication(), placementName, requestData);
    }
}
