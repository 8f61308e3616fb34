package com.welrovan.smart.android.beta.dytheme.db

/**
 * How a list of store items is filtered. SEARCH is a free text query.
 */
enum class QueryType {
    TAG,
    COLOR,
    CATEGORY,
    AUTHOR,
    SEARCH
}
