// Stand-in for the ironSource Ad Quality SDK (ad service, not used here): kind of start-up
// failure. Only named as a listener parameter type; nothing here fails.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
}
