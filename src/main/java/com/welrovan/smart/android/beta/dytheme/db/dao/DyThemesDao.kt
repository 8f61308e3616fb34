/*
 * Stores and reads theme rows in the Room table themes through single-row lookups, paged scans
 * into narrow projection types, LIKE searches, and creator or time filters. Every paged scan
 * except getThemesPageIds orders by ascending timestamp with LIMIT/OFFSET, so a caller walks the
 * table by keeping the limit fixed and raising the offset. The disable column is a soft delete:
 * after updateDisable sets it to 1, the search, creator and getRandomThemes queries skip the row,
 * but the paged, id and time queries still return it. upsert combines the lookup and write methods
 * in one transaction so that local bookkeeping survives server refreshes.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryData
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorData
import com.welrovan.smart.android.beta.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagData
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemePageIndex
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeSearchPageIndex

@Dao
interface DyThemesDao {

    /**
     * With REPLACE, a row whose key clashes is deleted and written again, so any column the entity
     * leaves at its default replaces the stored value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTheme(entity: DyThemeEntity)

    @Update
    suspend fun updateTheme(entity: DyThemeEntity)

    @Query("SELECT * FROM themes WHERE id = :pName")
    suspend fun getTheme(pName: String): DyThemeEntity?

    @Query("SELECT * FROM themes WHERE id = :id")
    suspend fun getThemeByID(id: Int): DyThemeEntity?

    @Query("SELECT * FROM themes WHERE uuid = :uuid")
    suspend fun getThemeByUUID(uuid: String): DyThemeEntity?

    @Query("UPDATE themes SET disable = 1 WHERE id = :id")
    suspend fun updateDisable(id: Int)

    /**
     * Nothing is shuffled here: every enabled theme is returned, newest local insert first, with
     * no row limit.
     */
    @Query("SELECT * FROM themes WHERE disable = 0 ORDER BY local_created_at DESC ")
    suspend fun getRandomThemes(): List<DyThemeEntity>

    @Query("SELECT id FROM themes LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageIds(limit: Int, offset: Int): List<Int>

    /**
     * Example: limit 50 with offset 100 returns rows 101 to 150 in ascending timestamp order.
     */
    @Query("SELECT id, timestamp, updated_at FROM themes ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageIndex(limit: Int, offset: Int): List<DyThemePageIndex>

    @Query("SELECT creator, tag_ids, color_ids, category_ids FROM themes ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageForRanking(limit: Int, offset: Int): List<DyRankData>

    @Query("SELECT category_ids FROM themes ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageCategory(limit: Int, offset: Int): List<DyCategoryData>

    @Query("SELECT tag_ids FROM themes ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageTag(limit: Int, offset: Int): List<DyTagData>

    @Query("SELECT color_ids FROM themes ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getThemesPageColor(limit: Int, offset: Int): List<DyColorData>

    /**
     * The argument is used unchanged as the LIKE pattern, so the caller must include wildcards
     * such as "%sun%". Disabled rows are skipped and at most 1000 rows are returned.
     */
    @Query("SELECT id, local_searchkey, updated_at FROM themes WHERE local_searchkey LIKE :query AND disable = 0 ORDER BY timestamp ASC LIMIT 1000")
    suspend fun searchThemesIndex(query: String): List<DyThemeSearchPageIndex>


    @Query("SELECT DISTINCT creator FROM themes WHERE disable = 0")
    suspend fun getCreators(): List<String>

    /**
     * Unlike getCreators, this also returns disabled themes.
     */
    @Query("SELECT id FROM themes WHERE creator = :creator ORDER BY timestamp ASC")
    suspend fun getAllThemeIdsByCreator(creator: String): List<Int>

    @Query("SELECT * FROM themes WHERE id IN (:ids)")
    suspend fun getAllThemesByIds(ids: List<Int>): List<DyThemeEntity>

    /**
     * The comparison is strict, so a theme whose updated_at equals time is not returned.
     */
    @Query("SELECT id FROM themes WHERE updated_at > :time ORDER BY timestamp ASC")
    suspend fun getAllThemeIdsFrom(time: Long): List<Int>

    /**
     * Returns null when the table is empty, because MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(timestamp) FROM themes")
    suspend fun getLatestThemeTime(): Long?

    @Query("SELECT * FROM themes WHERE id IN (:ids)")
    suspend fun getThemesByIds(ids: List<Int>): List<DyThemeEntity>

    @Transaction
    suspend fun upsert(entity: DyThemeEntity) {
        val existing = getThemeByID(entity.id)
        val now = System.currentTimeMillis()

        if (existing != null) {
            // Once a stored row is synced, an incoming entity with synced 0 cannot clear the flag;
            // this path can only raise it to 1.
            if (existing.synced == 1) {
                entity.synced = 1
            }
            // The first local insert time is kept across refreshes, while localUpdatedAt records
            // this write.
            entity.localCreatedAt = existing.localCreatedAt
            entity.localUpdatedAt = now
            // An empty incoming list counts as not sent, so the stored list is copied in and a
            // partial payload does not erase it. A non-empty list replaces the stored one
            // entirely. The passed entity is mutated in place.
            if(entity.tags.isEmpty()) entity.tags.addAll(existing.tags)
            if(entity.colors.isEmpty()) entity.colors.addAll(existing.colors)
            if(entity.categories.isEmpty()) entity.categories.addAll(existing.categories)
            if(entity.screens.isEmpty()) entity.screens.addAll(existing.screens)
            updateTheme(entity)


        }else{
            // For a new row, both local timestamps receive the same value.
            entity.localCreatedAt = now
            entity.localUpdatedAt = now
            insertTheme(entity)
        }
    }

}
