/*
 * Decides whether a tag's related themes need another page from the server by comparing three
 * counts: the tag's own count, the local DAO count for theme tags, and how many items are already
 * loaded.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity

internal suspend fun DyThemeRepository.loadRelatedByTag(
        tag: DyTagsEntity,
        loadedItems: List<DyThemeEntity>,
        context: Context, page: Int
): Pair<List<DyThemeEntity>, Int> {

    // Reuse the loaded items when they already match the local tag count, otherwise fetch from the API
    val count = getDatabase().dyTagsDao()
            .getCount(tag.id, TagType.Theme)
    // For example, tag.count 10, DAO count 10 and 10 loaded reuses the list and keeps the page
    // unchanged. With 8 loaded, it fetches, and the fetched themes are placed before the loaded
    // ones.
    return if (count == 0 || tag.count != count
            || loadedItems.size != count) {
        val (themes, nextPage) = ApiService.getThemesByTypeId(
                context, QueryType.TAG, tag.id, page = page
        )
        themes + loadedItems to nextPage
    } else {
        loadedItems to page
    }

}
