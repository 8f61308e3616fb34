/*
 * Searches the given query at the view model's current page, passing a null query as an empty
 * string.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context

suspend fun <T> SearchViewModel<T>.searchAnyQuery(context: Context, query: String?): List<T> {
    return repository.searchQuery(context, query ?: "", page).first
}
