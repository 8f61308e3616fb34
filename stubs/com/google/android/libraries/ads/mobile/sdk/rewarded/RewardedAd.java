// Stand-in for the Google Mobile Ads next-gen SDK (ad service, not used here): rewarded ad.
// load always reports "no fill", so no instance is ever handed out and no reward is ever earned.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public final class RewardedAd {

    private RewardedAdEventCallback adEventCallback;

    private RewardedAd() {
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        LoadAdError.postNoFill(callback);
    }

    // Getter and setter together give Kotlin callers the adEventCallback property.
    public RewardedAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(RewardedAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (adEventCallback != null) {
            adEventCallback.onAdFailedToShowFullScreenContent(new FullScreenContentError("No ad to show."));
        }
    }

    /**
     * Called when the user has watched enough of a rewarded ad to earn its reward.
     */
    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward();
    }
}
