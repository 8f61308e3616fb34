// Stand-in for the Taboola SDK (ad and content service, not used here): one native placement.
// Each fetch hands the callback, on the main thread, up to the requested number of items read
// from the local sample feed (see com.taboola.android.TBLSampleFeed).
package com.taboola.android.tblnative;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taboola.android.TBLSampleFeed;

import java.util.List;

public class TBLNativeUnit {

    private final Context context;
    private final String placementName;
    private final int recCount;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TBLNativeUnit(Context context, String placementName, TBLRequestData requestData) {
        this.context = context;
        this.placementName = placementName;
        this.recCount = requestData == null ? 0 : requestData.recCount;
    }

    public void fetchRecommendations(TBLRecommendationRequestCallback callback) {
        try {
            List<TBLRecommendationItem> items = TBLSampleFeed.read(context);
            if (recCount > 0 && items.size() > recCount) {
                items = items.subList(0, recCount);
            }
            TBLRecommendationsResponse response =
                    new TBLRecommendationsResponse(placementName, new TBLPlacement(items));
            mainHandler.post(() -> callback.onRecommendationsFetched(response));
        } catch (Exception e) {
            mainHandler.post(() -> callback.onRecommendationsFailed(e));
        }
    }
}
