// Stand-in for the ironSource Ad Quality SDK (ad service, not used here): only its start-up call,
// simplified to take the listener directly (the real SDK takes it through a config object).
// Start-up always succeeds; the listener hears it on the main thread.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    private IronSourceAdQuality() {
    }

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String appKey, ISAdQualityInitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::adQualitySdkInitSuccess);
    }
}
