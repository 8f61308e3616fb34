/*
 * Loads tag-related items for the view model's current page.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

suspend fun <T> SearchViewModel<T>.loadMoreByTag(context: Context, tag: DyTagsEntity): List<T> {
    // A null repository result becomes an empty list.
    return repository.loadRelatedByTag(context, tag, page)?.first ?: emptyList()
}
