/*
 * Read-only shapes for Room queries that select only some columns of the theme and wallpaper
 * tables. The columns from SQL queries are nullable here, so a row with a NULL creator or id list
 * can still be read.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.ColumnInfo

/**
 * The id and both times of a theme row, without the rest of the entity.
 */
data class DyThemePageIndex(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)

data class DyWallpaperPageIndex(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)

/**
 * The creator and the three comma-wrapped id lists of one item.
 */
data class DyRankData(
    @ColumnInfo(name = "creator") val creator: String?,
    @ColumnInfo(name = "tag_ids") val tagIds: String?,
    @ColumnInfo(name = "color_ids") val colorIds: String?,
    @ColumnInfo(name = "category_ids") val categoryIds: String?
)

data class DyCategoryData(@ColumnInfo(name = "category_ids") val categoryIds: String?)

data class DyTagData(@ColumnInfo(name = "tag_ids") val tagIds: String?)

data class DyColorData(@ColumnInfo(name = "color_ids") val colorIds: String?)

/** The search key is "name|creator|tags"; name is its first part. */
data class DyThemeSearchPageIndex(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "local_searchkey") val searchKey: String?,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
) {
    /**
     * For "ocean|studio|blue" this gives "ocean". A key with no '|' is returned whole, and a null
     * key gives "".
     */
    val name: String get() = searchKey?.substringBefore('|') ?: ""
}

data class DyWallpaperSearchPageIndex(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "local_searchkey") val searchKey: String?,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
) {
    /**
     * This works the same way as DyThemeSearchPageIndex.name.
     */
    val name: String get() = searchKey?.substringBefore('|') ?: ""
}
