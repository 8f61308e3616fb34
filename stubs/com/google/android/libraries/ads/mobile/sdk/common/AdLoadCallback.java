// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): callback of every
// ad load. The stand-in loads never fill, so only onAdFailedToLoad is ever called.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {

    default void onAdLoaded(T ad) {
    }

    default void onAdFailedToLoad(LoadAdError adError) {
    }
}
