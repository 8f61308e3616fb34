// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a banner request
// for one ad unit and size, built with BannerAdRequest.Builder(adUnitId, adSize).build().
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAdRequest {

    private BannerAdRequest() {
    }

    public static final class Builder {

        public Builder(String adUnitId, AdSize adSize) {
        }

        public BannerAdRequest build() {
            return new BannerAdRequest();
        }
    }
}
