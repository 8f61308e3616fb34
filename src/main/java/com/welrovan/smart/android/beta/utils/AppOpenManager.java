/*
 * Decides when to load and when to show a full-screen app open ad, and only for the two theme
 * screens. The timestamps, skip counter and showing flag are static, so pacing is shared by every
 * instance, while the loaded ad and loading flag belong to one instance. showOpenAd() either shows
 * through showAdIfAvailable() or tells the listener nothing was shown. fetchAd() refills the ad in
 * the background under the time rules in shouldLoad(), shouldSkip() and shouldShow().
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.welrovan.smart.android.beta.LauncherApplication;
import com.welrovan.smart.android.beta.dytheme.DyThemeDetailActivity;
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity;

public class AppOpenManager {

    private static final String LOG_TAG = "AppOpenManager";
    private static long lastShowTime = 0;
    private static int skipCount = 0;
    private static long lastLoadTime = 0;
    private static long lastRequestTime = 0;
    private static boolean isShowingAd = false;
    private final LauncherApplication myApplication;
    private Activity currentActivity;
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;

    public AppOpenManager(@NonNull LauncherApplication myApplication) {
        this.myApplication = myApplication;
    }

    /**
     * Counts a visit and starts a load when shouldLoad() allows it, so an ad can be ready before
     * showOpenAd() is called.
     */
    public void initBeforeShow(ThemesActivity activity) {
        if (shouldLoad()) {
            skipCount++;
            fetchAd();
        }
    }

    public void showOpenAd(@NonNull OnAdDismissListener dismissListener) {
        currentActivity = dismissListener.getActivity();
        // Only the two theme activities can get an ad; any other activity goes straight to
        // adInvalidShowed().
        if (currentActivity instanceof ThemesActivity || currentActivity instanceof DyThemeDetailActivity) {
            skipCount++;
            if (shouldShow()) {
                showAdIfAvailable(dismissListener);
                return;
            } else if (shouldLoad()) {
                fetchAd();
            }
        }
        // Reached whenever no show was attempted, including after a background fetch.
        dismissListener.adInvalidShowed();
    }

    private void showAdIfAvailable(@NonNull OnAdDismissListener dismissListener) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.");
            // Returns without calling this listener; the ad already on screen reports through the
            // listener of the earlier call.
            return;
        }

        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.");
            dismissListener.adShowed(false);
            fetchAd();
            return;
        }

        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");
            AppOpenAdEventCallback adEventCallback = new AppOpenAdEventCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // A successful show restarts pacing. shouldShow() then waits 15 minutes, and
                    // clearing lastLoadTime makes isAdAvailable() false and lets shouldLoad() fall
                    // back to the show time.
                    isShowingAd = true;
                    lastShowTime = System.currentTimeMillis();
                    lastLoadTime = 0;
                    dismissListener.adShowed(true);
                    skipCount = 0;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError fullScreenContentError) {
                    lastLoadTime = 0;
                    isShowingAd = false;
                    appOpenAd = null;
                    dismissListener.adShowed(false);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    dismissListener.onAdDismissed();
                    isShowingAd = false;
                }
            };
            appOpenAd.setAdEventCallback(adEventCallback);
            appOpenAd.show(currentActivity);
        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            fetchAd();
        }
    }

    private void fetchAd() {

        // Skip when an ad is ready, a request was made recently or a load is running.
        if (isAdAvailable() || shouldSkip() || isLoadingAd) {
            return;
        }

        isLoadingAd = true;
        // The request time is set before the result arrives, so shouldSkip() blocks further
        // requests for 10 minutes whether the load succeeds or fails.
        lastRequestTime = System.currentTimeMillis();
        AdRequest request = getAdRequest();
        AppOpenAd.load(request, new AdLoadCallback<>() {

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                lastLoadTime = 0;
                isLoadingAd = false;
            }

            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
                isLoadingAd = false;
                lastLoadTime = System.currentTimeMillis();
            }
        });

    }

    @NonNull
    private AdRequest getAdRequest() {
        return new AdRequest.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").build();
    }

    private boolean isAdAvailable() {
        // Ads loaded more than 3 hours ago count as unavailable. With lastLoadTime at 0 the
        // elapsed time is the whole clock value, so this is false.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(3);
    }

    public void hideAd() {
        currentActivity = null;
    }

    private static boolean wasLoadTimeLessThanNHoursAgo(int numHours) {
        return (System.currentTimeMillis() - lastLoadTime) < (3600000L * numHours);
    }

    private static boolean shouldSkip() {
        // A request made less than 10 minutes (600000 ms) ago blocks a new one; before the first
        // request, the load time is checked the same way.
        if (lastRequestTime > 0) {
            return (System.currentTimeMillis() - lastRequestTime) < 600000;
        }
        return (System.currentTimeMillis() - lastLoadTime) < 600000;
    }

    private static boolean shouldLoad() {
        // Example: an ad loaded 13 minutes ago gives true (780000 > 720000). With no load but a
        // show 11 minutes ago, the result is also true. With neither, a load is allowed only once
        // the skip count reaches 2.
        if (lastLoadTime > 0) {
            return (System.currentTimeMillis() - lastLoadTime) > 720000;
        }
        if (lastShowTime > 0) {
            return (System.currentTimeMillis() - lastShowTime) > 600000;
        }
        return skipCount > 1;
    }

    private static boolean shouldShow() {
        // With lastShowTime at 0 this is true at once, so the first eligible call tries to show.
        return (System.currentTimeMillis() - lastShowTime) > 900000;
    }
}
