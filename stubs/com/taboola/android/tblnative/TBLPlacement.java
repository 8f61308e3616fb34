// Stand-in for the Taboola SDK (ad and content service, not used here): the items fetched for
// one placement.
package com.taboola.android.tblnative;

import java.util.ArrayList;
import java.util.List;

public class TBLPlacement {

    private final ArrayList<TBLRecommendationItem> items;

    TBLPlacement(List<TBLRecommendationItem> items) {
        this.items = new ArrayList<>(items);
    }

    public ArrayList<TBLRecommendationItem> getItems() {
        return items;
    }
}
