// Stand-in for the Vungle (Liftoff) ads SDK (ad service, not used here): only its start-up call.
// Start-up always succeeds; the listener hears it on the main thread.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {

    private VungleAds() {
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }
}
