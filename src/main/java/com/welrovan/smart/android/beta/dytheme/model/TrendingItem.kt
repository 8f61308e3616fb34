package com.welrovan.smart.android.beta.dytheme.model

/** A trending search term of the store with how often it was searched. */
data class TrendingItem(
    val name: String = "",
    val count: Int = 0
)
