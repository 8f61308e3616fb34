// Stand-in for the Unity Ads SDK (ad service, not used here): told whether SDK start-up
// succeeded.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
