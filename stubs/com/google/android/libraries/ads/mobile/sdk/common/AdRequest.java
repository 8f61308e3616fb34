// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a request for one
// ad unit, built with AdRequest.Builder(adUnitId).build().
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdRequest {

    private final String adUnitId;

    private AdRequest(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {

        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId);
        }
    }
}
