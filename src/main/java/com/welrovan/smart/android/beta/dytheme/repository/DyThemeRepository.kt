/*
 * Themes of the store, built on the shared store repository by giving it the theme DAO calls, the
 * theme server call and the theme download folder. Offline listings come from getRandomThemes, and
 * related themes use the base class's four-argument loadRelatedByTag. One instance is cached per
 * application context.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import java.io.File

/** Themes of the store. A theme's zip unpacks into getAppDir("theme")/<name>. */
class DyThemeRepository(context: Context) : DyStoreRepository<DyThemeEntity>(context, TagType.Theme) {

    /**
     * This getter asks database for the DAO on every use.
     */
    private val dao get() = database.dyThemesDao()

    /**
     * An empty id list returns at once, without running a query.
     */
    suspend fun getAllThemesByIds(context: Context, ids: List<Int>): List<DyThemeEntity> =
        if (ids.isEmpty()) emptyList() else dao.getAllThemesByIds(ids)

    /**
     * This is null when the theme folder cannot be created.
     */
    override fun getDownloadFile(context: Context, item: DyThemeEntity): File? =
        context.getAppDir(THEME_PATH)?.let { File(it, item.name) }

    override suspend fun fetchItems(context: Context, page: Int, filter: Map<String, String>) =
        ApiService.getThemes(context, page, filter)

    /**
     * Offline listings and the liked, wishlist and download filters all read this list.
     */
    override suspend fun storedItems(): List<DyThemeEntity> = dao.getRandomThemes()

    override suspend fun upsert(item: DyThemeEntity) = dao.upsert(item)

    override suspend fun findByUuid(uuid: String): DyThemeEntity? = dao.getThemeByUUID(uuid)

    override suspend fun findById(id: Int): DyThemeEntity? = dao.getThemeByID(id)

    override suspend fun creators(): List<String> = dao.getCreators()

    override suspend fun searchIndex(pattern: String): List<Any> = dao.searchThemesIndex(pattern)

    override fun isDownloadedMain(context: Context, name: String): Boolean =
        DyLocalPrefRepository.isDownloadedThemeMain(context, name)

    /**
     * This overrides the base path, which uses getItemsByTag, and keeps only the items of the
     * first page.
     */
    override suspend fun relatedByTag(context: Context, tag: DyTagsEntity): List<DyThemeEntity> =
        loadRelatedByTag(tag, emptyList(), context, 1).first

    companion object {
        @Volatile
        private var instance: DyThemeRepository? = null

        @JvmStatic
        fun get(context: Context): DyThemeRepository =
            synchronized(this) {
                // The cached instance is reused only when its application context is the same
                // object as the caller's. Otherwise a new repository replaces it, and all of this
                // happens under the lock.
                instance?.takeIf { it.appContext === context.applicationContext }
                    ?: DyThemeRepository(context).also { instance = it }
            }
    }
}
