package com.welrovan.smart.android.beta.screenlock.widget

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Moves each page's content at half the swipe speed, so pages slide over one another.
 */
class ParallaxPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position <= -1f || position >= 1f) {
            page.translationX = 0f
            return
        }
        page.translationX = -position * page.width * 0.5f
    }
}
