/*
 * Runs the user-consent flow before ads and, once ads may be requested, asks the application to
 * start the mobile ads SDK. checkOnlyConsent() only reads the stored state. initConsentForm()
 * requests a consent update, shows the form if one is required and reports the outcome to the
 * caller's callback. Both skip the consent service entirely when SharedValues.ENABLE_GOOGLE is
 * false.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.welrovan.smart.android.beta.BaseApplication;
import com.welrovan.smart.android.beta.SharedValues;

/**
 * Wraps the consent flow; the static consentGranted flag is shared across the whole process.
 */
public class ConsentHelper {
    public static boolean consentGranted = false;

    /**
     * Reads the stored consent state without any request or form and also updates consentGranted;
     * any exception reads as no consent.
     */
    public static boolean checkOnlyConsent(Activity activity) {
        if (!SharedValues.ENABLE_GOOGLE) {
            return false;
        }
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
            consentGranted = consentInformation.canRequestAds();
            return consentGranted;
        } catch (Exception e) {
            return false;
        }
    }

    public static void initConsentForm(Activity activity, final ConsentInitializationCallback callback) {
        // When the flag is off or consent was already granted, the SDK is started with a fixed
        // status of 1 and success is reported without contacting the consent service.
        if (!SharedValues.ENABLE_GOOGLE || consentGranted) {
            consentGranted(activity, 1);
            callback.onConsentSuccess(true);
            return;
        }
        // Ensures the callback fires at most once for this call, even though three paths can
        // report. Each call has its own flag, so one call's result cannot silence another.
        final boolean[] callbackDone = {false};
        try {

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());

            // Create consent request parameters
            ConsentRequestParameters params =
                    new ConsentRequestParameters.Builder()
                            .build();

            // Request information update
            consentInformation.requestConsentInfoUpdate(activity, params,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError -> {
                                    // Runs when the form step ends, whether a form was shown, was
                                    // not needed or failed. An error is only logged; the outcome
                                    // comes from canRequestAds() afterwards.
                                    try {

                                        if (loadAndShowError != null) {
                                            // Consent gathering failed.
                                            Log.e(
                                                    "TAG",
                                                    String.format(
                                                            "%s: %s",
                                                            loadAndShowError.getErrorCode(),
                                                            loadAndShowError.getMessage()));
                                        }
                                        if (callbackDone[0]) {
                                            return;
                                        }
                                        callbackDone[0] = true;
                                        // The SDK is started with the current consent status
                                        // before the callback hears of success.
                                        if (consentInformation.canRequestAds()) {
                                            consentGranted(activity, consentInformation.getConsentStatus());
                                            callback.onConsentSuccess(true);
                                            // Consent has been gathered.
                                        }else{
                                            callback.onConsentSuccess(false);
                                        }
                                    }catch (Exception e){
                                        callback.onConsentSuccess(false);
                                    }

                                });
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.e(
                                "TAG",
                                String.format(
                                        "%s: %s",
                                        requestConsentError.getErrorCode(),
                                        requestConsentError.getMessage()));
                        // A failed update request reports failure, unless an earlier path has
                        // already reported.
                        if (callbackDone[0]) {
                            return;
                        }
                        callbackDone[0] = true;
                        callback.onConsentSuccess(false);
                    });

            // Checked right after the update is requested, so consent stored from an earlier
            // session lets the caller continue at once. The update and form callbacks that follow
            // then find the flag set and stay silent.
            if (consentInformation.canRequestAds()) {
                if (callbackDone[0]) {
                    return;
                }
                callbackDone[0] = true;
                consentGranted(activity, consentInformation.getConsentStatus());
                callback.onConsentSuccess(true);
            }
        } catch (Exception e) {
            // A failure while setting up the request reports false and marks the call done, so no
            // later callback reports again.
            e.printStackTrace();
            callback.onConsentSuccess(false);
            callbackDone[0] = true;
        }


    }


    /**
     * Sets the process-wide flag and starts the SDK only when the activity has an application. The
     * cast expects a BaseApplication, and any exception here is caught and printed.
     */
    private static void consentGranted(Activity activity, int status) {
        try {
            Application application = activity.getApplication();
            if (application != null) {
                consentGranted = true;
                ((BaseApplication) application).initializeMobileAdsSdk(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives true when ads may be requested and false otherwise.
     */
    public interface ConsentInitializationCallback {
        void onConsentSuccess(boolean success);
    }
}
