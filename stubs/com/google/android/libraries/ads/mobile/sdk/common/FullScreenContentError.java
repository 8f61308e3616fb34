// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): the error a
// full-screen ad reports when it cannot be shown.
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {

    public FullScreenContentError(String message) {
    }
}
