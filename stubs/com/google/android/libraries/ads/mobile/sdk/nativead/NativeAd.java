// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a native ad.
// Native loads always report "no fill", so no instance is ever made.
package com.google.android.libraries.ads.mobile.sdk.nativead;

public final class NativeAd {

    private NativeAd() {
    }

    public enum NativeAdType {
        NATIVE
    }
}
