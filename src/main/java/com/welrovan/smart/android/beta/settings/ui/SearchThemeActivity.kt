/*
 * Shows an anchored adaptive banner ad on the theme search screen when SharedValues.SHOW_ADMOB()
 * allows it. The loadBanner override checks that flag and hands off to loadAdBanner. loadAdBanner
 * empties the banner_parent slot, throws away any earlier AdView, then builds a new one using
 * getAdSize and dpToPx. mBannerAdmob holds at most one banner at a time, and both the load-failure
 * callback and onDestroy destroy it.
 */
package com.welrovan.smart.android.beta.settings.ui

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.beta.dytheme.R
import kotlin.math.roundToInt

class SearchThemeActivity : DySearchThemeActivity() {

    /**
     * The current banner. It is null before the first load, after a failed load, or when ads are
     * off, and onDestroy destroys whatever is left here.
     */
    private var  mBannerAdmob : AdView? = null
    private val fmBanner : FrameLayout by lazy { findViewById(R.id.fm_banner) }
    /**
     * Nullable so that loadAdBanner quietly does nothing when the layout has no banner_parent
     * view.
     */
    private val bannerParent : FrameLayout? by lazy { findViewById(R.id.banner_parent) }
    private val imBanner : ImageView by lazy { findViewById(R.id.im_game_banner) }

    override fun loadBanner() {
        if(!SharedValues.SHOW_ADMOB()) {
            return
        }
            loadAdBanner()
    }

    override fun onDestroy() {
        mBannerAdmob?.run {
            this.destroy()
        }
        super.onDestroy()
    }
    private fun loadAdBanner() {
        val anchor = bannerParent ?: return
        // Clearing first keeps repeated calls from stacking a second banner in the slot; the old
        // banner is destroyed with it.
        anchor.removeAllViews()
        mBannerAdmob?.destroy()
        mBannerAdmob = null
        // The flag is checked again only after the old banner is torn down, so a disabled flag
        // still leaves the slot empty.
        if(!SharedValues.SHOW_ADMOB()) return
        try {
            mBannerAdmob =  AdView(this@SearchThemeActivity)
            // Top gap of 16 dp converted to pixels, e.g. 44 px at density 2.75.
            val padding = dpToPx(16)
            val adSize = getAdSize()
            val adRequest = BannerAdRequest.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adSize).build()
            anchor.setPadding(0,padding,0,0)
            anchor.addView(mBannerAdmob, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
            mBannerAdmob?.loadAd(adRequest, object : AdLoadCallback<BannerAd> {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Drop the failed banner so the slot stays empty
                    runOnUiThread {
                        anchor.removeAllViews()
                        if (mBannerAdmob != null) {
                            mBannerAdmob?.destroy()
                        }
                        mBannerAdmob = null
                    }
                }
            })

        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size and truncates the result:
     * 1080 px at density 2.75 gives 392.7, passed on as 392 dp.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        var adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density

        var adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun dpToPx(dp : Int) : Int =    (dp * resources.displayMetrics.density).roundToInt()

}
