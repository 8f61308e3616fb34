/*
 * Fetches colour-related items for the current page, as loadMoreByColor does, and returns an empty
 * list when the repository yields null.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity

suspend fun <T> SearchViewModel<T>.updateByColor(context: Context, color: DyColorsEntity): List<T> {
    return repository.loadRelatedByColor(context, color, page)?.first ?: emptyList()
}
