package com.welrovan.smart.android.beta.dytheme.db.entity

/** What a theme and a wallpaper of the store share, so one repository serves both. */
interface DyStoreItem {
    val id: Int
    val uuid: String
    val name: String
    val creator: String
    val file: String
    val thumb: String
    val pro: Boolean
    var downloaded: Int
    val tagIds: String
    val colorIds: String
    val categoryIds: String
    val localSearchKey: String
}
