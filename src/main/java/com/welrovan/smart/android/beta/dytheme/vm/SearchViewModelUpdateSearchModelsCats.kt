/*
 * Fetches the search categories by passing the caller's context straight to the view model's
 * repository.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity

internal suspend fun SearchViewModel<*>.loadSearchCategories(context: Context): List<DyCategoryEntity> =
    repository.getCategories(context)
