// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a request for one
// ad unit, built with AdRequest.Builder(adUnitId).build().
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
