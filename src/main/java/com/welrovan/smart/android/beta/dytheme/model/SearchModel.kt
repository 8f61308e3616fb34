package com.welrovan.smart.android.beta.dytheme.model

import com.welrovan.smart.android.beta.dytheme.db.TagType

/** A search suggestion; id is what selecting it searches by (a tag, QueryType.AUTHOR or an index row). */
data class SearchModel(
    val name: String,
    val type: TagType,
    val id: Any,
    val isLocal: Boolean = false
)
