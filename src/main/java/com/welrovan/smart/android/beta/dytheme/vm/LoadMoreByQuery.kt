/*
 * Fetches results for the view model's stored current query at its current page.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context

suspend fun <T> SearchViewModel<T>.loadMoreByQuery(context: Context): List<T> {
    return repository.searchQuery(context, currentQuery, page).first
}
