// Stand-in for Google's User Messaging Platform (consent service, not used here): holds the
// listener told when a consent form is closed. No form is ever shown here.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
