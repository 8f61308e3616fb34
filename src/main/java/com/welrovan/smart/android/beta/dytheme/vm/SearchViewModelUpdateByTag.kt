/*
 * Switches the search state to tag mode at page 1. It then runs the tag query on the IO dispatcher
 * and hands the resulting list to the callback on the main dispatcher.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SearchViewModel<*>.updateByTagLoad(
    tag: DyTagsEntity,
    context: Context,
    callback: (list: List<Any?>) -> Unit,
) {
    currentQueryType = QueryType.TAG
    page = 1
    currentTag = tag
    val res = withContext(Dispatchers.IO) {
        queryByTag(context, tag)
    }
    val list = res.first
    val maxPage = res.second.toInt()
    // Because page was just reset to 1, a maxPage of 3 allows loading more pages, while a maxPage
    // of 1 does not.
    canLoadMore = (maxPage > page)
    withContext(Dispatchers.Main) {
        callback.invoke(list)
    }
}
