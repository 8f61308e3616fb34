/*
 * Wallpapers of the store, built on the shared store repository by giving it the wallpaper DAO
 * calls, the wallpaper server call and the folder layout. The stored list reads the ids returned
 * by getWallpapersPageIds(100_000, 0) and loads those rows. It then drops rows whose disable is
 * not 0 and puts the most recently inserted first. Asking for a download file creates that
 * wallpaper's own folder as a side effect, even when nothing is downloaded. One instance is cached
 * per application context.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import java.io.File

/** Wallpapers of the store. A wallpaper is saved under getAppDir("wallpaper")/<name>. */
class DyWallpaperRepository(context: Context) : DyStoreRepository<DyWallpaperEntity>(context, TagType.Wallpaper) {

    /**
     * This getter asks database for the DAO on every use.
     */
    private val dao get() = database.dyWallpapersDao()

    /** wallpaper/<name>/wallpaper.jpg, where DyLocalPrefRepository looks for it. */
    override fun getDownloadFile(context: Context, item: DyWallpaperEntity): File? =
        context.getAppDir(WALLPAPER_PATH)?.let { File(File(it, item.name).apply { mkdirs() }, "wallpaper.jpg") }

    /**
     * The filter map is passed on to ApiService.getWallpapers unchanged.
     */
    override suspend fun fetchItems(context: Context, page: Int, filter: Map<String, String>) =
        ApiService.getWallpapers(context, page, filter)

    /** Enabled wallpapers, newest local insertion first. */
    override suspend fun storedItems(): List<DyWallpaperEntity> =
        dao.getAllWallpapersByIds(dao.getWallpapersPageIds(100_000, 0))
            .filter { it.disable == 0 }.sortedByDescending { it.localCreatedAt }

    /**
     * Both fetched items and changes to downloaded are written through this call.
     */
    override suspend fun upsert(item: DyWallpaperEntity) = dao.upsert(item)

    override suspend fun findByUuid(uuid: String): DyWallpaperEntity? = dao.getWallpaperByUUID(uuid)

    override suspend fun findById(id: Int): DyWallpaperEntity? = dao.getWallpaperByID(id)

    override suspend fun creators(): List<String> = dao.getCreators()

    /**
     * The pattern arrives already lowercased and wrapped in %.
     */
    override suspend fun searchIndex(pattern: String): List<Any> = dao.searchWallpapersIndex(pattern)

    /**
     * The check uses the same name that getDownloadFile uses as the wallpaper's folder.
     */
    override fun isDownloadedMain(context: Context, name: String): Boolean =
        DyLocalPrefRepository.isDownloadedWallpaperMain(context, name)

    companion object {
        @Volatile
        private var instance: DyWallpaperRepository? = null

        @JvmStatic
        fun get(context: Context): DyWallpaperRepository =
            synchronized(this) {
                // The cached instance is reused only for the same application context object.
                // Otherwise it is replaced, and all of this happens under the lock.
                instance?.takeIf { it.appContext === context.applicationContext }
                    ?: DyWallpaperRepository(context).also { instance = it }
            }
    }
}
