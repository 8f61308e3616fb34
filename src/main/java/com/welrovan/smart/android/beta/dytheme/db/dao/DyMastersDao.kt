/*
 * Room access to three master lists, tags, colors and categories, each kept apart by TagType.
 * Every list has a bulk insert that overwrites rows with the same (id, type) key, a read of one
 * type's rows and a query for the newest updated_at of that type.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

@Dao
interface DyTagsDao {
    /**
     * REPLACE swaps out a row whose (id, type) is already stored, so sending a tag again stores
     * its latest name and count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<DyTagsEntity>)

    /**
     * Most used tags come first, and tags with equal counts are sorted by name.
     */
    @Query("SELECT * FROM dy_tags WHERE type = :type ORDER BY count DESC, name ASC")
    suspend fun getTags(type: TagType): List<DyTagsEntity>

    /**
     * Gives null when no tag of this type is stored, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(updated_at) FROM dy_tags WHERE type = :type")
    suspend fun getLatestTimeTags(type: TagType): Long?

    @Query("SELECT COALESCE(MAX(count), 0) FROM dy_tags WHERE id = :tagId AND type = :type")
    suspend fun getCount(tagId: Int, type: TagType): Int
}

@Dao
interface DyColorsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<DyColorsEntity>)

    /**
     * Colors have no count, so they are sorted by name only.
     */
    @Query("SELECT * FROM dy_colors WHERE type = :type ORDER BY name ASC")
    suspend fun getColors(type: TagType): List<DyColorsEntity>

    @Query("SELECT MAX(updated_at) FROM dy_colors WHERE type = :type")
    suspend fun getLatestTimeColors(type: TagType): Long?
}

@Dao
interface DyCategoriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<DyCategoryEntity>)

    @Query("SELECT * FROM dy_categories WHERE type = :type ORDER BY name ASC")
    suspend fun getCategories(type: TagType): List<DyCategoryEntity>

    /**
     * Gives null when no category of this type is stored.
     */
    @Query("SELECT MAX(updated_at) FROM dy_categories WHERE type = :type")
    suspend fun getLatestTimeCategory(type: TagType): Long?
}
