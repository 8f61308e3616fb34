// Stand-in for the InMobi SDK (ad service, not used here): told when SDK start-up ends; error is
// null on success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
