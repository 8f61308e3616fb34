// Stand-in for the ironSource Ad Quality SDK (ad service, not used here): told whether SDK
// start-up succeeded.
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {
    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
