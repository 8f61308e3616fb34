/*
 * Holds back the theme details until an app-open ad has been dealt with, then adds a banner ad
 * when the content is shown. showSplash sets loadingSplash and asks LauncherApplication to show
 * the open ad. The listener callbacks clear that flag, record in openAdShowing whether the ad is
 * on screen, and rerun contentLoaded on the UI thread. contentLoaded lets the base content load,
 * after calling loadBanner, only when neither flag blocks it. With SharedValues.SHOW_ADMOB() off,
 * both flags are ignored.
 */
package com.welrovan.smart.android.beta.settings.ui

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.welrovan.smart.android.beta.LauncherApplication
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.utils.OnAdDismissListener
import kotlin.math.roundToInt

class ThemeDetailsActivity : DyThemeDetailActivity() {

    private var mBannerAdmob : AdView? = null
    /**
     * True from showSplash until a listener callback arrives, and while it is set contentLoaded
     * does nothing.
     */
    private var loadingSplash = false
    /**
     * Set only by adShowed(true) and cleared by dismissal or an invalid show, so it marks an open
     * ad still on screen.
     */
    private var openAdShowing = false

    override fun contentLoaded() {
        if(!SharedValues.SHOW_ADMOB()) {
            super.contentLoaded()
        } else {
            // Wait until the open ad has finished before showing content
            if(loadingSplash) return
            // While the open ad is visible, this call is dropped. onAdDismissed later calls
            // contentLoaded again, and that call gets through.
            if(!openAdShowing) {
                loadBanner()
                super.contentLoaded()
            }
        }
    }

    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density

        // Screen width in dp, truncated, e.g. 1440 px at density 3.5 gives 411.4, so 411 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun dpToPx(dp : Int) : Int =    (dp * resources.displayMetrics.density).roundToInt()

    private fun loadBanner() {
        val anchor = findViewById<FrameLayout>(R.id.ad_parent)
        // Stops a second banner from being added when contentLoaded runs more than once. The
        // failure callback sets the field back to null, so a later contentLoaded can try again.
        if(mBannerAdmob != null) return
        try {
            mBannerAdmob =  AdView(this)
            val padding = dpToPx(16)
            val adSize = getAdSize()
            val adRequest = BannerAdRequest.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY", adSize).build()
            anchor.setPadding(0,padding,0,0)
            anchor.addView(mBannerAdmob, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
            mBannerAdmob?.loadAd(adRequest, object : AdLoadCallback<BannerAd> {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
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

    override fun onDestroy() {
        mBannerAdmob?.run {
            destroy()
        }
        super.onDestroy()
    }

    override fun showSplash() {
        // If the application is not a LauncherApplication, no open ad is requested and
        // loadingSplash stays false, so contentLoaded is not blocked.
        val launcherApplication = application as? LauncherApplication ?: return
        loadingSplash =  true
        launcherApplication.showOpenAd(object : OnAdDismissListener {
            override fun adInvalidShowed() {
                loadingSplash = false
                openAdShowing = false
                runOnUiThread { contentLoaded() }
            }

            override fun onAdDismissed() {
                loadingSplash = false
                openAdShowing = false
                runOnUiThread { contentLoaded() }
            }

            // A showed value of false means no ad appeared, so the content loads now. A value of
            // true leaves loading to onAdDismissed.
            override fun adShowed(showed: Boolean) {
                loadingSplash = false
                openAdShowing = showed
                if(!showed) {
                    runOnUiThread { contentLoaded() }
                }
            }

            override val activity: Activity?
                get() = this@ThemeDetailsActivity

        })
    }

}
