package com.welrovan.smart.android.beta.widget;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

/**
 * Holds one loaded native ad inside an ad frame (option menu, lists) until destroyNativeAd.
 */
public class AdMobNativeLayout extends FrameLayout {
    private final Activity mActivity;
    private NativeAd mNativeAd;

    public AdMobNativeLayout(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Keeps the ad and shows its frame. False when there is no ad or the activity is closing, in
     * which case nothing is kept.
     */
    public boolean setNativeAd(NativeAd nativeAd) {
        if (nativeAd == null || mActivity.isFinishing() || mActivity.isDestroyed()) return false;
        destroyNativeAd();
        mNativeAd = nativeAd;
        TextView label = new TextView(getContext());
        label.setText(com.welrovan.smart.android.beta.R.string.ad_label);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        return true;
    }

    public void destroyNativeAd() {
        mNativeAd = null;
        removeAllViews();
    }
}
