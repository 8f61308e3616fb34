/*
 * Runs the given callback once Vungle initialization reports success or an error; the error itself
 * is ignored.
 */
package com.welrovan.smart.android.beta

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleError

class VungleInitListener(private val callback: Runnable): InitializationListener {

    override fun onSuccess() {
        callback.run()
    }

    override fun onError(e: VungleError) {
        callback.run()
    }
}
