/*
 * Loads colour-related items for the view model's current page.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity

suspend fun <T> SearchViewModel<T>.loadMoreByColor(context: Context, color: DyColorsEntity): List<T> {
    // A null repository result becomes an empty list.
    return repository.loadRelatedByColor(context, color, page)?.first ?: emptyList()
}
