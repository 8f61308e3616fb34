// Stand-in for Google's User Messaging Platform (consent service, not used here): the consent
// state. Consent is not required here, so ads may always be requested.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

    /**
     * Status value meaning the user does not need to give consent.
     */
    private static final int CONSENT_STATUS_NOT_REQUIRED = 1;

    ConsentInformation() {
    }

    /**
     * There is no consent server to ask; the update succeeds at once.
     */
    public void requestConsentInfoUpdate(Activity activity,
                                         ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return getConsentStatus() == CONSENT_STATUS_NOT_REQUIRED;
    }

    public int getConsentStatus() {
        return CONSENT_STATUS_NOT_REQUIRED;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
