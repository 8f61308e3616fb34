/*
 * Returns the repository's creator strings for the given context, unchanged.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context

internal suspend fun SearchViewModel<*>.loadSearchCreators(context: Context): List<String> =
    repository.getAllCreators(context)
