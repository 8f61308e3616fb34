/*
 * Adapts Unity Ads initialization to one Runnable that runs whether initialization completes or
 * fails; the error and message are dropped.
 */
package com.welrovan.smart.android.beta

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

class UnityInitListener(private val callback: Runnable) : IUnityAdsInitializationListener {

    override fun onInitializationComplete() {
        callback.run()
    }

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {
        callback.run()
    }
}
