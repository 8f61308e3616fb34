// Stand-in for the Taboola SDK (ad and content service, not used here): a fetch result, the
// placements by name.
package com.taboola.android.tblnative;

import java.util.LinkedHashMap;
import java.util.Map;

public class TBLRecommendationsResponse {

    private final Map<String, TBLPlacement> placementsMap = new LinkedHashMap<>();

    TBLRecommendationsResponse(String placementName, TBLPlacement placement) {
        placementsMap.put(placementName, placement);
    }

    public Map<String, TBLPlacement> getPlacementsMap() {
        return placementsMap;
    }
}
