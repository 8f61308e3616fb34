// Stand-in for the Unity Ads SDK (ad service, not used here): its start-up call (always succeeds,
// reported on the main thread) and its start-up error type.
package com.unity3d.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    /**
     * Kind of start-up failure. Only named as a listener parameter type; nothing here fails.
     */
    public enum UnityAdsInitializationError {
    }
}
