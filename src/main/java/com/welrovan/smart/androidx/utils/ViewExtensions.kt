package com.welrovan.smart.androidx.utils

import android.view.View

/** True while the view's visibility is VISIBLE (not INVISIBLE or GONE). */
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE
