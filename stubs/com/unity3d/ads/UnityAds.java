// Stand-in for the Unity Ads SDK (ad service, not used here): only its start-up error type is
// used by the app.
package com.unity3d.ads;

public final class UnityAds {

    private UnityAds() {
    }

    /**
     * Kind of start-up failure. Only named as a listener parameter type; nothing here fails.
     */
    public enum UnityAdsInitializationError {
    }
}
