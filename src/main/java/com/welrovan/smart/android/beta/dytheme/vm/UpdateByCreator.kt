/*
 * Fetches items related to a creator id for the current page, or an empty list on a null result.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context

suspend fun <T> SearchViewModel<T>.updateByCreator(context: Context, creatorId: String): List<T> {
    return repository.loadRelatedByCreator(context, creatorId, page)?.first ?: emptyList()
}
