package com.welrovan.smart.android.beta.utils

import android.app.Activity

/** What AppOpenManager tells the screen that asked for an open ad. */
interface OnAdDismissListener {
    val activity: Activity?

    fun onAdDismissed()

    fun adShowed(showed: Boolean)

    fun adInvalidShowed()
}
