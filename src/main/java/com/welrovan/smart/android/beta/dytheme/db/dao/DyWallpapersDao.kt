/*
 * Gives the wallpapers table the same access pattern as the theme DAO: id and uuid lookups, a
 * soft-delete flag, paged projection scans ordered by timestamp, searches, and creator or time
 * filters. There are two search paths. searchWallpapers returns at most 50 full enabled entities
 * matched on name or tags, newest first. searchWallpapersIndex returns up to 1000 light index rows
 * matched on local_searchkey, oldest first. upsert reads the stored row first and carries local
 * sync state and creation time onto the incoming entity inside one transaction.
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
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperSearchPageIndex

@Dao
interface DyWallpapersDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWallpaper(entity: DyWallpaperEntity)

    @Update
    suspend fun updateWallpaper(entity: DyWallpaperEntity)

    /**
     * getWallpaper, getWallpaperByUUID and getWallpaperId all run the same uuid lookup.
     * getWallpaperId takes a uuid string and returns the whole entity.
     */
    @Query("SELECT * FROM wallpapers WHERE uuid = :uuid")
    suspend fun getWallpaper(uuid: String): DyWallpaperEntity?

    @Query("SELECT * FROM wallpapers WHERE uuid = :uuid")
    suspend fun getWallpaperByUUID(uuid: String): DyWallpaperEntity?

    @Query("SELECT * FROM wallpapers WHERE id = :id")
    suspend fun getWallpaperByID(id: Int): DyWallpaperEntity?

    @Query("UPDATE wallpapers SET disable = 1 WHERE id = :id")
    suspend fun updateDisable(id: Int)

    @Query("SELECT * FROM wallpapers WHERE uuid = :id")
    suspend fun getWallpaperId(id: String): DyWallpaperEntity?

    @Query("SELECT COUNT(*) FROM wallpapers")
    suspend fun getWallpaperCount(): Int

    /**
     * Returns null on an empty table; getLatestWallpaperTime runs the same query.
     */
    @Query("SELECT MAX(timestamp) FROM wallpapers")
    suspend fun getLastWallpaperTime(): Long?

    @Query("SELECT * FROM wallpapers WHERE disable = 0 AND (name LIKE :query OR tags LIKE :query) ORDER BY timestamp DESC LIMIT 50")
    suspend fun searchWallpapers(query: String): List<DyWallpaperEntity>

    @Query("SELECT id FROM wallpapers LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageIds(limit: Int, offset: Int): List<Int>

    /**
     * Example: limit 20 with offset 40 returns rows 41 to 60 by ascending timestamp, and disabled
     * rows are included.
     */
    @Query("SELECT id, timestamp, updated_at FROM wallpapers ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageIndex(limit: Int, offset: Int): List<DyWallpaperPageIndex>

    @Query("SELECT creator, tag_ids, color_ids, category_ids FROM wallpapers ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageForRanking(limit: Int, offset: Int): List<DyRankData>

    @Query("SELECT category_ids FROM wallpapers ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageCategory(limit: Int, offset: Int): List<DyCategoryData>

    @Query("SELECT tag_ids FROM wallpapers ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageTag(limit: Int, offset: Int): List<DyTagData>

    @Query("SELECT color_ids FROM wallpapers ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getWallpapersPageColor(limit: Int, offset: Int): List<DyColorData>

    /**
     * The pattern goes straight to LIKE, so the caller supplies the % wildcards.
     */
    @Query("SELECT id, local_searchkey, updated_at FROM wallpapers WHERE local_searchkey LIKE :query AND disable = 0 ORDER BY timestamp ASC LIMIT 1000")
    suspend fun searchWallpapersIndex(query: String): List<DyWallpaperSearchPageIndex>

    /**
     * Lists only creators that have at least one enabled wallpaper.
     */
    @Query("SELECT DISTINCT creator FROM wallpapers WHERE disable = 0")
    suspend fun getCreators(): List<String>

    /**
     * Disabled wallpapers are still included.
     */
    @Query("SELECT id FROM wallpapers WHERE creator = :creator ORDER BY timestamp ASC")
    suspend fun getAllWallpaperIdsByCreator(creator: String): List<Int>

    @Query("SELECT * FROM wallpapers WHERE id IN (:ids)")
    suspend fun getAllWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    /**
     * The comparison is strict, so a row updated exactly at time is skipped.
     */
    @Query("SELECT id FROM wallpapers WHERE updated_at > :time ORDER BY timestamp ASC")
    suspend fun getAllWallpaperIdsFrom(time: Long): List<Int>

    @Query("SELECT MAX(timestamp) FROM wallpapers")
    suspend fun getLatestWallpaperTime(): Long?

    @Query("SELECT * FROM wallpapers WHERE id IN (:ids)")
    suspend fun getWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    /**
     * The lookup and the write run in one Room transaction, so no other write can land between
     * them. The passed entity is mutated in place.
     */
    @Transaction
    suspend fun upsert(entity: DyWallpaperEntity) {
        val existing = getWallpaperByID(entity.id)
        val now = System.currentTimeMillis()

        if (existing != null) {
            // synced can only be raised to 1 here and is never lowered back to 0 by an incoming
            // entity.
            if (existing.synced == 1) {
                entity.synced = 1
            }
            // Unlike the theme upsert, no list fields are merged. The incoming entity overwrites
            // the stored row except for synced and localCreatedAt.
            entity.localCreatedAt = existing.localCreatedAt
            entity.localUpdatedAt = now
            updateWallpaper(entity)
        }else{
            // On the first write, the created and updated times are equal.
            entity.localCreatedAt = now
            entity.localUpdatedAt = now
            insertWallpaper(entity)
        }
    }
}
