/*
 * Room tables for the tag, color and category lists of the store. Each row is keyed by id together
 * with TagType, so a theme tag and a wallpaper tag can share an id without one replacing the
 * other.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.welrovan.smart.android.beta.dytheme.db.TagType

/** A tag of themes or wallpapers; count is how many items carry it on the server. */
@Entity(tableName = "dy_tags", primaryKeys = ["id", "type"])
data class DyTagsEntity(
    @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "type") var type: TagType = TagType.Theme,
    @ColumnInfo(name = "name") var name: String = "",
    @ColumnInfo(name = "count") var count: Int = 0,
    @ColumnInfo(name = "updated_at") var updatedAt: Long = 0
)

/**
 * One color of themes or wallpapers. The code column is kept as the text it arrives as.
 */
@Entity(tableName = "dy_colors", primaryKeys = ["id", "type"])
data class DyColorsEntity(
    @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "type") var type: TagType = TagType.Theme,
    @ColumnInfo(name = "name") var name: String = "",
    @ColumnInfo(name = "code") var code: String = "",
    @ColumnInfo(name = "updated_at") var updatedAt: Long = 0
)

/**
 * One category, with a thumbnail path, keyed like the tags by id and type.
 */
@Entity(tableName = "dy_categories", primaryKeys = ["id", "type"])
data class DyCategoryEntity(
    @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "type") var type: TagType = TagType.Theme,
    @ColumnInfo(name = "name") var name: String = "",
    @ColumnInfo(name = "thumb") var thumb: String = "",
    @ColumnInfo(name = "updated_at") var updatedAt: Long = 0
)
