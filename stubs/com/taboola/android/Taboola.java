// Stand-in for the Taboola SDK (ad and content service, not used here): entry point that hands
// out classic and native pages. Their content comes from the local sample feed, see
// TBLSampleFeed.
package com.taboola.android;

import com.taboola.android.tblnative.TBLNativePage;

public final class Taboola {

    private Taboola() {
    }

    public static void init(TBLPublisherInfo info) {
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage();
    }

    public static TBLNativePage getNativePage(String sourceType, String pageUrl) {
        return new TBLNativePage(sourceType, pageUrl);
    }
}
