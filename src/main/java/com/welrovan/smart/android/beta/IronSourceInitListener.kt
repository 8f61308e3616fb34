/*
 * Adapts ironSource ad quality init results to one Runnable, run on success and on failure alike;
 * the error and message are ignored.
 */
package com.welrovan.smart.android.beta

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener

class IronSourceInitListener(private val callback: Runnable) : ISAdQualityInitListener {

    override fun adQualitySdkInitSuccess() {
        callback.run()
    }

    override fun adQualitySdkInitFailed(error: ISAdQualityInitError?, message: String?) {
        callback.run()
    }
}
