/*
 * Shows ads around the themes screen: an open ad when the screen starts, a banner and
 * interstitials once consent is ready, and rewarded video behind a confirmation dialog in
 * startWatch. startWatch either shows an already loaded rewarded ad or loads one through
 * loadReward. It then hands off to showRewardAd, which reports through the caller's callback
 * whether a reward was earned. contentLoaded waits for the consent form before calling initAds and
 * initSplashAd, and onActivityResult feeds maybeShowInterstitialAd. Interstitial timing lives in
 * the companion object, so it is shared by every instance for the life of the process, while flags
 * such as isDialogShowing and isRewardLoading coordinate the ad callbacks with the dialog.
 */
package com.welrovan.smart.android.beta.settings.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.welrovan.smart.android.beta.LauncherApplication
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.beta.utils.ConsentHelper
import com.welrovan.smart.android.beta.utils.OnAdDismissListener
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.widget.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class ThemesActivity : DynamicThemesActivity() {

  /**
   * Lazy, so applicationContext is not read before the activity is attached; in this class it only
   * stores the first time onLoadCompleted ran.
   */
  private val mPreferences by lazy {
    applicationContext.getSharedPreferences(
      "UserConfig",
      Context.MODE_PRIVATE
    )
  }

  /**
   * Set to null again when a banner fails to load, so a later loadBanner can build a new one.
   */
  private var mBannerAdmob: AdView? = null
  internal var mInterstitialAdMob: InterstitialAd? = null
  /**
   * True from dismissal of an interstitial until the next one loads, which keeps showInterstitials
   * from showing the same ad twice.
   */
  internal var isAdMobClosed = false
  /**
   * getAndSet lets only the first initSplashAd call get past the guard, even though onStart and
   * contentLoaded both call it.
   */
  private val isSplashInitializeCalled = AtomicBoolean(false)
  /**
   * Cleared on dismiss or cancel, so taps and loadReward results that arrive after the dialog
   * closed are ignored.
   */
  private var isDialogShowing: Boolean = false
  /**
   * Counts only results that pass the 120 s rewarded cool-down and is never reset, so the third
   * counted result and each one after it try an interstitial.
   */
  private var count = 0
  private var loadingRewarded = false
  var bannerCounter = 0
  private var bannerParentLayout: FrameLayout? = null

  private var mRewardedAd: RewardedAd? = null
  private var hasRewardVideoLoaded = false
  /**
   * Reset before each show and set by the reward listener, then passed to the caller when the ad
   * is dismissed.
   */
  private var rewardEarned = false

  /**
   * Stops repeated taps on the OK button from starting a second rewarded load while one is in
   * flight.
   */
  private var isRewardLoading = false
  private var openAdShowing = false
  /**
   * Read by maybeShowInterstitialAd to hold back interstitials for two minutes after a rewarded ad
   * appears.
   */
  private var lastRewardedShowTime = 0L

  /**
   * Both checks are needed: after a reward is earned the flag is false while mRewardedAd stays set
   * until dismissal, so the same ad is not offered again.
   */
  override fun isRewardVideoLoaded(): Boolean {
    return hasRewardVideoLoaded && mRewardedAd != null
  }

  override fun isOpenAdShowing(): Boolean {
    return openAdShowing
  }

  private fun showRewardAd(id: String, callback: (Boolean) -> Unit) {
    if (mRewardedAd != null) {
      // The event callback is attached before show so that dismissal and failure reach the
      // caller's callback; dismissal also drops the used ad.
      mRewardedAd?.adEventCallback = object : RewardedAdEventCallback {
        override fun onAdDismissedFullScreenContent() {
          super.onAdDismissedFullScreenContent()
          runOnUiThread {
            Log.d(TAG, "onAdDismissedFullScreenContent")
            callback.invoke(rewardEarned)
            hasRewardVideoLoaded = false
            mRewardedAd = null
          }
        }

        override fun onAdFailedToShowFullScreenContent(
          fullScreenContentError: FullScreenContentError
        ) {
          super.onAdFailedToShowFullScreenContent(fullScreenContentError)
          hasRewardVideoLoaded = false
          runOnUiThread { callback.invoke(false) }
        }

        override fun onAdShowedFullScreenContent() {
          super.onAdShowedFullScreenContent()
          lastRewardedShowTime = System.currentTimeMillis()
          Log.d(TAG, "onAdShowedFullScreenContent")
        }
      }

      rewardEarned = false
      // The lambda is the reward listener; it records id with proViewTracker and marks the reward
      // earned before the dismiss callback reports it.
      mRewardedAd?.show(this) {
        hasRewardVideoLoaded = false
        rewardEarned = true
        proViewTracker.markViewed(id)
        Log.d(TAG, "The user earned the reward.")
      }
    } else {
      Log.d(TAG, "The rewarded ad wasn't ready yet. loading =$loadingRewarded")
    }
  }

  /**
   * With ads off, the caller is granted access at once. Otherwise a dialog opens, and OK either
   * shows a loaded ad or loads one first; if that load fails, the dialog closes and the callback
   * still receives true.
   */
  override fun startWatch(id: String, wall: Boolean, callback: (Boolean) -> Unit) {
    if (!SharedValues.SHOW_ADMOB()) {
      callback.invoke(true)
      return
    }

    if (isFinishing || isDestroyed) return

    val view = layoutInflater.inflate(R.layout.dialog_reward_video, null)
    val dialog = AlertDialog.Builder(this).setView(view).create()
    val loading = view.findViewById<View>(R.id.progress_loading)

    dialog.setContentView(view)
    if (wall)
      view.findViewById<TextView>(R.id.dialog_message)
          .setText(com.welrovan.smart.android.beta.snakegame.R.string.alert_reward_message_wall)

    val btnOk = dialog.findViewById<View>(R.id.dialog_ok)
    val btnClick = view.findViewById<View>(R.id.view_click)
    // The wider click area forwards its tap to OK so both share the same logic.
    btnClick.setOnClickListener { btnOk.performClick() }

    dialog.setOnDismissListener { isDialogShowing = false }

    btnOk.setOnClickListener {
      if (!isDialogShowing) return@setOnClickListener

      if (isRewardVideoLoaded()) {
        dialog.dismiss()
        showRewardAd(id, callback)
      } else {
        loading.visibility = View.VISIBLE

        // A tap during a load only shows a toast, and the spinner stays visible.
        if (isRewardLoading) {
          Toast.makeText(
            this,
            com.welrovan.smart.android.beta.snakegame.R.string.loading_please_wait,
            Toast.LENGTH_SHORT
          ).show()
          return@setOnClickListener
        }

        isRewardLoading = true
        loadReward {
          isRewardLoading = false
          // If the user closed the dialog meanwhile, the result is dropped, but a loaded ad stays
          // in mRewardedAd for the next tap.
          if (!isDialogShowing) return@loadReward

          runOnUiThread {
            if (it) {
              loading.visibility = View.GONE
              dialog.dismiss()
              showRewardAd(id, callback)
            } else {
              dialog.dismiss()
              callback.invoke(true)
            }
          }
        }
      }
    }
    dialog.findViewById<View>(R.id.dialog_cancel).setOnClickListener {
      isDialogShowing = false
      dialog.dismiss()
    }

    // Set before show so the first tap on OK is not ignored.
    isDialogShowing = true
    runOnUiThread { dialog.show() }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Each returning result counts toward an interstitial.
    maybeShowInterstitialAd()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // If the layout has no ad_parent, this stays null and both loadBanner and initSplashAd skip
    // their ads.
    bannerParentLayout = findViewById(R.id.ad_parent)
  }

  override fun onDestroy() {
    destroyAd()
    (application as? LauncherApplication)?.dismissOpenAd()
    super.onDestroy()
  }

  override fun onStart() {
    super.onStart()

    // Launches carrying from_theme get no open ad.
    if (intent.hasExtra("from_theme")) return

    if (SharedValues.SHOW_ADMOB()) initSplashAd()
  }

  /**
   * The ad fields are stored before the callback runs, so isRewardVideoLoaded is already true
   * inside it. With ads off it returns without calling back, but startWatch only reaches it when
   * ads are on.
   */
  private fun loadReward(callback: (Boolean) -> Unit) {
    if (!SharedValues.SHOW_ADMOB()) return
    val adRequest =
      AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build()
    RewardedAd.load(
      adRequest,
      object : AdLoadCallback<RewardedAd> {
        override fun onAdFailedToLoad(adError: LoadAdError) {
          mRewardedAd = null
          hasRewardVideoLoaded = false
          callback.invoke(false)
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
          Log.d(TAG, "Rewarded Ad was loaded.")
          mRewardedAd = rewardedAd
          hasRewardVideoLoaded = true
          callback.invoke(true)
        }
      }
    )
  }

  private fun initSplashAd() {
    if (!SharedValues.SHOW_ADMOB()) return
    // Only initialized once
    if (isSplashInitializeCalled.getAndSet(true)) return
    // The once-only flag is set before this check, so a call refused here uses up the single
    // attempt.
    if (!canLoadOpenAd()) return

    if (bannerParentLayout != null) {
      val application = application as? LauncherApplication ?: return
      application.showOpenAd(object : OnAdDismissListener {
        override val activity: Activity
          get() = this@ThemesActivity

        override fun onAdDismissed() {
          // A shown open ad delays contentLoaded until dismissal; when none is shown it runs at
          // once, and the once-only flag stops its nested initSplashAd from repeating.
          runOnUiThread { contentLoaded() }
        }

        override fun adShowed(showed: Boolean) {
          openAdShowing = showed
          if (!showed) runOnUiThread { contentLoaded() }
        }

        override fun adInvalidShowed() {
        }
      })
    }
  }

  private fun initAds() {
    loadBanner()
    loadInterstitials()
  }

  private fun maybeShowInterstitialAd() {
    // For example, with a rewarded ad shown at t, a result at t+60 s returns here without being
    // counted.
    if (System.currentTimeMillis() - lastRewardedShowTime < 120_000L) return
    if (++count >= 3 && applicationContext.isNetworkAvailable()) {
      showInterstitials()
    }
  }

  private fun loadBanner() {
    val layout = bannerParentLayout ?: return
    layout.removeAllViews()

    if (SharedValues.SHOW_ADMOB()) {
      if (mBannerAdmob != null) return
      bannerCounter++

      try {
        mBannerAdmob = AdView(this)
        val padding = dpToPx(16)
        val adSize: AdSize = getAdSize()
        val adRequest =
          BannerAdRequest.Builder(
            "YOUR_BANNER_AD_UNIT_ID", adSize
          ).build()

        // Adds 16 dp of space above the banner.
        layout.setPadding(0, padding, 0, 0)
        layout.addView(
          mBannerAdmob,
          FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL
          )
        )
        mBannerAdmob?.loadAd(adRequest,
          object : AdLoadCallback<BannerAd> {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
              super.onAdFailedToLoad(loadAdError)
              runOnUiThread {
                // Removing and destroying the view and clearing the field lets a later call try
                // again.
                layout.removeAllViews()
                if (mBannerAdmob != null) {
                  mBannerAdmob?.destroy()
                }
                mBannerAdmob = null
              }
            }
          })
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun loadInterstitials() {
    // The companion throttle applies here. For example, an ad loaded at t and dismissed at t+60 s
    // is not replaced by the reload below, because 60 s is under the 120 s gap.
    if (SharedValues.SHOW_ADMOB() && shouldLoadAdMobInterstitial()) {
      val adRequest =
        AdRequest.Builder(
          "YOUR_INTERSTITIAL_AD_UNIT_ID"
        ).build()

      InterstitialAd.load(
        adRequest,
        object : AdLoadCallback<InterstitialAd> {
          override fun onAdLoaded(interstitialAd: InterstitialAd) {
            super.onAdLoaded(interstitialAd)
            setAdMobInterstitialLoaded()
            mInterstitialAdMob = interstitialAd
            isAdMobClosed = false
            mInterstitialAdMob?.adEventCallback =
              object : InterstitialAdEventCallback {
                override fun onAdDismissedFullScreenContent() {
                  super.onAdDismissedFullScreenContent()
                  isAdMobClosed = true
                  try {
                    mInterstitialAdMob = null
                  } catch (ignored: Exception) {
                  }
                  // The next one is loaded for later results.
                  loadInterstitials()
                }
              }
          }

          override fun onAdFailedToLoad(adError: LoadAdError) {
            super.onAdFailedToLoad(adError)
            setAdMobInterstitialError()
          }
        }
      )
    }
  }

  private fun showInterstitials(): Boolean {
    if (!SharedValues.SHOW_ADMOB()) return false
    // lastInterstitialTime is shared across instances, so all ThemesActivity screens together show
    // at most one interstitial per 30 s.
    if (System.currentTimeMillis() - lastInterstitialTime < 30_000L) return false

    // After dismissal isAdMobClosed is true and mInterstitialAdMob is null until the next one
    // loads, so the same interstitial is not shown twice.
    if (!isAdMobClosed && mInterstitialAdMob != null) {
      mInterstitialAdMob?.show(this)
      lastInterstitialTime = System.currentTimeMillis()
      return true
    }
    return false
  }

  private fun destroyAd() {
    if (SharedValues.SHOW_ADMOB()) {
      mBannerAdmob?.destroy()
    }
  }

  private fun getAdSize(): AdSize {
    // Determine the screen width (less decorations) to use for the ad width.
    val displayMetrics = resources.displayMetrics
    // Width in dp: 1080 px at density 2.625 gives 411.
    val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
      this, adWidth
    )
  }

  private fun dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    // For example, 16 dp at density 2.625 is 42 px and at 1.5 is 24 px.
    return (dp.toFloat() * density).roundToInt()
  }

  override fun contentLoaded() {
    // Only the first call runs the consent form, and the parent's contentLoaded waits for its
    // answer whether or not ads are ready; later calls go straight to the parent.
    if (!hasInitializedBefore) {
      hasInitializedBefore = true
      ConsentHelper.initConsentForm(this) { ready ->
        if (ready) {
          initAds()
          initSplashAd()
          PermissionUtils.onApplyPostNotificationPermission(this)
        }
        super.contentLoaded()
      }
    } else {
      super.contentLoaded()
    }
  }

  override fun onLoadCompleted(result: Boolean) {
    super.onLoadCompleted(result)
    if (!intent.hasExtra("from_theme") && !isDestroyed && !isFinishing) {
      // Written only when no time is stored yet, so the first recorded time is kept.
      val oldTime = mPreferences.getLong("time_theme_dialog", 0L)
      if (oldTime == 0L) {
        val editor = mPreferences.edit()
        editor.putLong("time_theme_dialog", System.currentTimeMillis())
        editor.apply()
      }
    }
  }

  companion object {
    const val TAG = "ThemesActivity "
    var lastInterstitialTime = 0L

    private var lastAdMobInterstitialAdTime: Long = 0
    private var lastAdMobInterstitialAdTimeError: Long = 0
    /**
     * After an error at t, nothing loads until t+300 s; a successful load clears the error, and
     * the next load then waits 120 s from that success.
     */
    fun shouldLoadAdMobInterstitial(): Boolean {
      return if (lastAdMobInterstitialAdTimeError > 0) {
        System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 300_000L
      } else {
        System.currentTimeMillis() -
            lastAdMobInterstitialAdTime > 120_000L
      }
    }

    fun setAdMobInterstitialLoaded() {
      lastAdMobInterstitialAdTimeError = 0L
      lastAdMobInterstitialAdTime = System.currentTimeMillis()
    }

    fun setAdMobInterstitialError() {
      lastAdMobInterstitialAdTimeError = System.currentTimeMillis()
    }
  }
}
