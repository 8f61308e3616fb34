// Stand-in for the Taboola SDK (ad and content service, not used here): a page of classic
// (ready-made view) placements.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {

    TBLClassicPage() {
    }

    public void setTargetType(String targetType) {
    }

    public TBLClassicUnit build(Context context, String placementName, String mode, int placementType,
                                TBLClassicListener listener) {
        return new TBLClassicUnit(context, placementName, listener);
    }
}
