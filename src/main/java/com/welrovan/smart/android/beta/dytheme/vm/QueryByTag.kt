package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

/** The current page of items with the tag, and the number of pages. */
internal suspend fun SearchViewModel<*>.queryByTag(context: Context, tag: DyTagsEntity): Pair<List<Any?>, Number> =
    repository.getItemsByTag(context, tag, page)
