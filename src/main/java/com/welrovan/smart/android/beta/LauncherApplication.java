package com.welrovan.smart.android.beta;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.beta.utils.AppOpenManager;
import com.welrovan.smart.android.beta.utils.OnAdDismissListener;

/**
 * The app's Application (see the manifest): BaseApplication's start-up plus the one app-open ad
 * manager shared by the theme screens.
 */
public class LauncherApplication extends BaseApplication {
    private AppOpenManager mAppOpenManager;

    private AppOpenManager getAppOpenManager() {
        if (mAppOpenManager == null) mAppOpenManager = new AppOpenManager(this);
        return mAppOpenManager;
    }

    /** Shows an app-open ad when one is due, else tells the listener at once. */
    public void showOpenAd(@NonNull OnAdDismissListener listener) {
        getAppOpenManager().showOpenAd(listener);
    }

    /** The screen that asked for the ad is closing: forget it. */
    public void dismissOpenAd() {
        if (mAppOpenManager != null) mAppOpenManager.hideAd();
    }
}
