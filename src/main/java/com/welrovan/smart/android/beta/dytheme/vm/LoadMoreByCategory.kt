/*
 * Loads a category's items for the view model's current page from its repository.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity

suspend fun <T> SearchViewModel<T>.loadMoreByCategory(
    context: Context,
    category: DyCategoryEntity
): List<T> {
    // Keeps only the first component of the repository's result.
    return repository.loadItemsByCategory(context, category, page).first
}
