// Stand-in for Google's User Messaging Platform (consent service, not used here): parameters of
// a consent update, built with new ConsentRequestParameters.Builder().build().
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
