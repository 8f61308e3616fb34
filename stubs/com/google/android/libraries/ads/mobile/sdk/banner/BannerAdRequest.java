// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a banner request
// for one ad unit and size, built with BannerAdRequest.Builder(adUnitId, adSize).build().
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAdRequest {

    private final String adUnitId;
    private final AdSize adSize;

    private BannerAdRequest(String adUnitId, AdSize adSize) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    public static final class Builder {

        private final String adUnitId;
        private final AdSize adSize;

        public Builder(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(adUnitId, adSize);
        }
    }
}
