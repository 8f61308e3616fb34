// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): a loaded banner.
// Banner loads always report "no fill", so no instance is ever made.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAd {

    private BannerAd() {
    }
}
