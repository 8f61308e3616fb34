/*
 * Resolves related themes from a list of theme ids by passing the ids straight to
 * getAllThemesByIds.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity

internal suspend fun DyThemeRepository.loadRelatedByTagItems(
    context: Context,
    items: List<Int>
): List<DyThemeEntity> {
    return getAllThemesByIds(context, items)
}
