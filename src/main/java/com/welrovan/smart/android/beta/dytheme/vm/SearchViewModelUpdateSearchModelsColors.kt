/*
 * Fetches the search colors by passing the caller's context straight to the view model's
 * repository.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity

internal suspend fun SearchViewModel<*>.loadSearchColors(context: Context): List<DyColorsEntity> =
    repository.getColors(context)
