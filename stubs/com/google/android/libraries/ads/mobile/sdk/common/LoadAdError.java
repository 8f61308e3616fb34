// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): the error every
// stand-in ad load reports. Its code is ERROR_CODE_NO_FILL: no ad is ever served here.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError {

    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
    }

    /**
     * Reports "no fill" to the callback later on the main thread, the way a real load answers
     * after its request.
     */
    public static <T> void postNoFill(AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.")));
    }
}
