/*
 * Adapts the InMobi SDK init callback to a Runnable. It logs whether init failed or succeeded,
 * then runs the runnable in both cases so startup carries on.
 */
package com.welrovan.smart.android.beta

import android.util.Log

import com.inmobi.sdk.SdkInitializationListener

class InMobiInitListener(private val runnable: Runnable) : SdkInitializationListener {

    override fun onInitializationComplete(error: Error?) {
        // Handle initialization complete or failure
        if (error != null) {
            Log.e("InMobi-SDK", "InMobi Init failed -" + error.message)
        } else {
            Log.d("InMobi-SDK", "InMobi Init Successful")
        }
        runnable.run()
    }
}
