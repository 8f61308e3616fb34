package com.welrovan.smart.android.beta.ob

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The small icon (+ label) cells the onboarding lists are made of.
 */
internal object AppViews {

    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /** A column with an icon and, when withLabel, a one-line label under it. */
    fun cell(context: Context, iconDp: Int, withLabel: Boolean): LinearLayout {
        val cell = LinearLayout(context)
        cell.orientation = LinearLayout.VERTICAL
        cell.gravity = Gravity.CENTER_HORIZONTAL
        val pad = dp(context, 6)
        cell.setPadding(pad, pad, pad, pad)
        val icon = ImageView(context)
        icon.layoutParams = LinearLayout.LayoutParams(dp(context, iconDp), dp(context, iconDp))
        cell.addView(icon)
        if (withLabel) {
            val label = TextView(context)
            label.maxLines = 1
            label.textSize = 12f
            label.gravity = Gravity.CENTER
            cell.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return cell
    }

    /** Placeholder for an app without icon, and the all-apps button: a plain grey circle. */
    fun circle(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.GRAY)
    }
}
