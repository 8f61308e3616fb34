/*
 * Fetches a category's items for the view model's current page, using the same repository call as
 * loadMoreByCategory.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity

suspend fun <T> SearchViewModel<T>.updateByCategory(
    context: Context,
    category: DyCategoryEntity
): List<T> {
    return repository.loadItemsByCategory(context, category, page).first
}
