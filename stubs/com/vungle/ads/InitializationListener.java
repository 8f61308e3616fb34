// Stand-in for the Vungle (Liftoff) ads SDK (ad service, not used here): told whether SDK
// start-up succeeded.
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError e);
}
