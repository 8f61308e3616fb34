// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a native ad
// request, built with NativeAdRequest.Builder(adUnitId, adTypes).build().
package com.google.android.libraries.ads.mobile.sdk.nativead;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdRequest {

    private final String adUnitId;
    private final List<NativeAd.NativeAdType> adTypes;

    private NativeAdRequest(String adUnitId, List<NativeAd.NativeAdType> adTypes) {
        this.adUnitId = adUnitId;
        this.adTypes = adTypes;
    }

    public static final class Builder {

        private final String adUnitId;
        private final List<NativeAd.NativeAdType> adTypes;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> adTypes) {
            this.adUnitId = adUnitId;
            this.adTypes = new ArrayList<>(adTypes);
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(adUnitId, adTypes);
        }
    }
}
