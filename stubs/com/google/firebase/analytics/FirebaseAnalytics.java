// Stand-in for Firebase Analytics (analytics service, not used here): logged events go nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Ignores both arguments, unlike Firebase Analytics, which records the event.
     */
    public void logEvent(String name, Bundle params) {
    }

    public static final class Param {
        public static final String SCREEN_CLASS = "screen_class";

        private Param() {
        }
    }
}
