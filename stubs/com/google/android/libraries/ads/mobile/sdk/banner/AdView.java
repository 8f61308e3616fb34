// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): the banner view.
// It stays empty: loadAd always reports "no fill" to the callback on the main thread.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        LoadAdError.postNoFill(callback);
    }

    public void destroy() {
        removeAllViews();
    }
}
