// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): size of a banner
// in dp; nothing here reads it.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

public final class AdSize {

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
