/*
 * Bridges the Pangle SDK init callback to a Runnable. It logs success, or failure with its code
 * and message, then runs the runnable either way.
 */
package com.welrovan.smart.android.beta

import android.util.Log

import com.bytedance.sdk.openadsdk.api.init.PAGSdk

class PangleInitListener(private val runnable: Runnable) : PAGSdk.PAGInitCallback {
    override fun success() {
        Log.d("Pangle", "SDK initialized successfully")
        runnable.run()
    }

    override fun fail(code: Int, msg: String?) {
        Log.e("Pangle", "Error initializing the Ad SDK, code ${code} message :$msg")
        runnable.run()
    }
}
