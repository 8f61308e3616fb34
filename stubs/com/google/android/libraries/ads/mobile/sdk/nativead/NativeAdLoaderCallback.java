// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): callback of a
// native ad load. The stand-in loader never fills, so only onAdFailedToLoad is ever called.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface NativeAdLoaderCallback {

    default void onNativeAdLoaded(NativeAd nativeAd) {
    }

    default void onAdFailedToLoad(LoadAdError adError) {
    }
}
