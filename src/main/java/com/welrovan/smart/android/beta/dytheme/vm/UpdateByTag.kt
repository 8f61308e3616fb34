/*
 * Fetches tag-related items for the current page, as loadMoreByTag does, or an empty list on a
 * null result.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

suspend fun <T> SearchViewModel<T>.updateByTag(context: Context, tag: DyTagsEntity): List<T> {
    return repository.loadRelatedByTag(context, tag, page)?.first ?: emptyList()
}
