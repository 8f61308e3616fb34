/*
 * Loads a native ad into a container view and hands the rendered layout to a callback. The method
 * clears the frame, then checks a flag, network availability and AdHelper.shouldShowAdMobNative
 * for the id. If all pass, it marks the id as loading and starts an asynchronous load. Success
 * marks the id loaded and builds the layout on the UI thread; failure marks it errored. The
 * Boolean result only says whether a load was started.
 */
package com.welrovan.smart.androidx.utils

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.dytheme.utils.AdHelper
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.widget.AdMobNativeLayout

object AdMobNativeHelper {

    fun loadAdMobNative(
        activity: Activity,
        frame: ViewGroup,
        id: String,
        callback: (AdMobNativeLayout) -> Unit,
    ): Boolean {
        // Clearing happens before any check, so the frame ends up empty even when no load is
        // started.
        frame.removeAllViews()
        if (SharedValues.SHOW_ADMOB() && activity.isNetworkAvailable()) {
            val shouldShowAd = AdHelper.shouldShowAdMobNative(id)
            if (!shouldShowAd) {
                Log.e("TAG", "Skipping loading ad for now")
                return false
            }
            // Set ad loading state before starting the ad load process
            AdHelper.setAdMobNativeLoading(id)

            NativeAdLoader.load(
                NativeAdRequest.Builder(
                    id,
                    listOf(NativeAd.NativeAdType.NATIVE),
                ).build(),
                object : NativeAdLoaderCallback {
                    override fun onNativeAdLoaded(nativeAd: NativeAd) {
                        AdHelper.setAdMobNativeLoaded(id)
                        // Views must be touched on the UI thread, so building the layout and
                        // adding it to the frame are posted with runOnUiThread.
                        activity.runOnUiThread {
                            val admNative = AdMobNativeLayout(activity)
                            frame.addView(admNative)
                            // The layout is already in the frame, so if setNativeAd returns false
                            // the callback is skipped but the layout stays attached.
                            if(admNative.setNativeAd(nativeAd)){
                                callback(admNative)
                            }
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Set ad error state if ad loading fails
                        AdHelper.setAdMobNativeError(id)
                    }
                },
            )
            // True means only that a request was sent; a later failure shows up only through
            // AdHelper's error state, not through this result.
            return true
        }
        return  false
    }


}
