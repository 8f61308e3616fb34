/*
 * Shows a menu overlay that dismisses itself through the host activity's back press when tapped,
 * and fills its ad container with a native ad while visible. onVisible and onHidden pair through
 * an atomic flag: only the first onVisible after a hide requests an ad, and onHidden clears the
 * flag, destroys the held ad and empties the container.
 */
package com.welrovan.smart.androidx.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.android.launcher3.R
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.widget.AdMobNativeLayout
import com.welrovan.smart.androidx.utils.AdMobNativeHelper
import java.util.concurrent.atomic.AtomicBoolean

class MenuOverviewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * getAndSet makes repeated onVisible calls before onHidden return early, so one ad request
     * runs per showing.
     */
    private val isVisible = AtomicBoolean(false)

    private var mAdParentLayout: FrameLayout? = null
    private var mAdMobNativeLayout: AdMobNativeLayout? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        isClickable = true
        isFocusable = true

        mAdParentLayout = findViewById(R.id.ad_parent_menu)

        setOnClickListener {
            ((context) as? Activity)?.onBackPressed()
        }
    }

    fun onVisible() {
        if (isVisible.getAndSet(true)) return

        // The ad request is skipped unless the view is hosted by an Activity, ads are enabled and
        // the container was found at inflation, but the flag stays set either way.
        if ((context is Activity) && SharedValues.SHOW_ADMOB() && mAdParentLayout != null)
            (context as Activity).let { activity ->
                mAdParentLayout?.let {
                    AdMobNativeHelper.loadAdMobNative(activity,
                            it,
                            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX") { ad ->
                        mAdMobNativeLayout = ad
                        // An ad that arrives after onHidden is released by it, not kept.
                        if (!isVisible.get()) onHidden()
                    }
                }
            }
    }

    fun onHidden() {
        isVisible.set(false)
        mAdMobNativeLayout?.destroyNativeAd()
        mAdParentLayout?.removeAllViews()

        mAdMobNativeLayout = null
    }
}
