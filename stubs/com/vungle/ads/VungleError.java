// Stand-in for the Vungle (Liftoff) ads SDK (ad service, not used here): a start-up error. Only
// named as a listener parameter type; nothing here fails.
package com.vungle.ads;

public class VungleError extends Exception {

    public VungleError(String message) {
        super(message);
    }
}
