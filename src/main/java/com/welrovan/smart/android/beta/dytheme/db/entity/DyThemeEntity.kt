package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One theme of the store. tag_ids, color_ids and category_ids hold the ids as ",1,5," so a
 * single id can be matched with LIKE '%,5,%'. local_searchkey is "name|creator|tags" in lower case.
 */
@Entity(tableName = "themes")
data class DyThemeEntity(
    @PrimaryKey
    @ColumnInfo(name = "id") override var id: Int = 0,
    @ColumnInfo(name = "uuid") override var uuid: String = "",
    @ColumnInfo(name = "name") override var name: String = "",
    @ColumnInfo(name = "package_name") var packageName: String = "",
    @ColumnInfo(name = "creator") override var creator: String = "",
    @ColumnInfo(name = "file") override var file: String = "",
    @ColumnInfo(name = "thumb") override var thumb: String = "",
    @ColumnInfo(name = "version") var version: Int = 1,
    @ColumnInfo(name = "pro") override var pro: Boolean = false,
    @ColumnInfo(name = "disable") var disable: Int = 0,
    @ColumnInfo(name = "timestamp") var timestamp: Long = 0,
    @ColumnInfo(name = "updated_at") var updatedAt: Long = 0,
    @ColumnInfo(name = "local_created_at") var localCreatedAt: Long = 0,
    @ColumnInfo(name = "local_updated_at") var localUpdatedAt: Long = 0,
    @ColumnInfo(name = "synced") var synced: Int = 0,
    @ColumnInfo(name = "downloaded") override var downloaded: Int = 0,
    @ColumnInfo(name = "tag_ids") override var tagIds: String = "",
    @ColumnInfo(name = "color_ids") override var colorIds: String = "",
    @ColumnInfo(name = "category_ids") override var categoryIds: String = "",
    @ColumnInfo(name = "local_searchkey") override var localSearchKey: String = "",
    @ColumnInfo(name = "tags") var tags: MutableList<String> = mutableListOf(),
    @ColumnInfo(name = "colors") var colors: MutableList<String> = mutableListOf(),
    @ColumnInfo(name = "categories") var categories: MutableList<String> = mutableListOf(),
    @ColumnInfo(name = "screens") var screens: MutableList<String> = mutableListOf()
) : DyStoreItem
