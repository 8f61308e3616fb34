// Stand-in for the Taboola SDK (ad and content service, not used here): result of
// TBLNativeUnit.fetchRecommendations, delivered on the main thread.
package com.taboola.android.tblnative;

public interface TBLRecommendationRequestCallback {
    void onRecommendationsFetched(TBLRecommendationsResponse recommendationsResponse);

    void onRecommendationsFailed(Throwable throwable);
}
