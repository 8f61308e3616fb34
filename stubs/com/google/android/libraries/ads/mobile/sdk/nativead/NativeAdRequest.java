// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a native ad
// request, built with NativeAdRequest.Builder(adUnitId, adTypes).build().
package com.google.android.libraries.ads.mobile.sdk.nativead;

import java.util.List;

public final class NativeAdRequest {

    private NativeAdRequest() {
    }

    public static final class Builder {

        public Builder(String adUnitId, List<NativeAd.NativeAdType> adTypes) {
        }

        public NativeAdRequest build() {
            return new NativeAdRequest();
        }
    }
}
