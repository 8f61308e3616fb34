package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.model.TrendingItem
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Themes of the store: pages come from the theme server and are kept in the database, which
 * serves them when offline. A theme's zip unpacks into getAppDir("theme")/<name>.
 */
class DyThemeRepository(context: Context) : DyRepository<DyThemeEntity>() {

    private val appContext: Context = context.applicationContext

    init {
        checkInitDb(appContext)
    }

    @JvmName("getThemesDatabase")
    fun getDatabase(): DyThemesDatabase = database

    private val dao get() = database.dyThemesDao()

    suspend fun getAllThemesByIds(context: Context, ids: List<Int>): List<DyThemeEntity> =
        if (ids.isEmpty()) emptyList() else dao.getAllThemesByIds(ids)

    override fun getDownloadFile(context: Context, item: DyThemeEntity): File? =
        context.getAppDir(THEME_PATH)?.let { File(it, item.name) }

    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String = getDownloadUrlOnly(item)

    override suspend fun getDownloadUrlOnly(item: DyThemeEntity): String =
        if (item.file.startsWith("http")) item.file else getStorageUrl().trimEnd('/') + "/" + item.file.trimStart('/')

    /** Online: the server's page for the filter; offline: the stored themes that match, as one page. */
    private suspend fun query(context: Context, type: QueryType, id: Any, page: Int, local: (DyThemeEntity) -> Boolean): Pair<List<DyThemeEntity>, Int> {
        if (context.isNetworkAvailable()) {
            try {
                val (items, total) = ApiService.getThemesByTypeId(context, type, id, page)
                items.forEach { dao.upsert(it) }
                return items to total
            } catch (e: Exception) {
                logMessage("query failed: ${e.message}")
            }
        }
        return if (page == 1) dao.getRandomThemes().filter(local) to 1 else emptyList<DyThemeEntity>() to 1
    }

    override suspend fun getItemsByTag(context: Context, tag: DyTagsEntity, page: Int) =
        query(context, QueryType.TAG, tag.id, page) { it.tagIds.contains(",${tag.id},") }

    override suspend fun getItemsByColor(context: Context, color: DyColorsEntity, page: Int) =
        query(context, QueryType.COLOR, color.id, page) { it.colorIds.contains(",${color.id},") }

    override suspend fun getItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        query(context, QueryType.CATEGORY, category.id, page) { it.categoryIds.contains(",${category.id},") }

    override suspend fun getItemsByCreator(context: Context, creator: String, page: Int) =
        query(context, QueryType.AUTHOR, creator, page) { it.creator == creator }

    override suspend fun searchItems(context: Context, query: String, page: Int): Pair<List<DyThemeEntity>, Int> {
        val key = query.trim().lowercase()
        return query(context, QueryType.SEARCH, query.trim(), page) { it.localSearchKey.contains(key) }
    }

    override suspend fun getCreators(context: Context): List<String> = dao.getCreators()

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<DyThemeEntity>, Int?> =
        getItemsByCategory(context, category, page)

    override suspend fun loadTrending(context: Context): List<TrendingItem> = loadTrending(context, TagType.Theme)

    override suspend fun loadRelatedItems(context: Context, item: DyThemeEntity): List<DyThemeEntity> {
        val tagId = item.tagIds.split(",").firstOrNull { it.isNotEmpty() }?.toIntOrNull() ?: return emptyList()
        val tag = database.dyTagsDao().getTags(TagType.Theme).firstOrNull { it.id == tagId }
            ?: DyTagsEntity(tagId, TagType.Theme)
        return loadRelatedByTag(tag, emptyList(), context, 1).first.filter { it.id != item.id }
    }

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<DyThemeEntity>, Int?>? =
        getItemsByTag(context, tag, page)

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<DyThemeEntity>, Int?>? =
        getItemsByColor(context, color, page)

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<DyThemeEntity>, Int?>? =
        getItemsByCreator(context, creator, page)

    /** By uuid, then by id, from the database, else from the server. */
    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyThemeEntity {
        dao.getThemeByUUID(uniqueKey)?.let { return it }
        uniqueKey.toIntOrNull()?.let { id -> dao.getThemeByID(id)?.let { return it } }
        val (items, _) = ApiService.getThemes(context, 1, mapOf("uuid" to uniqueKey))
        val item = items.firstOrNull() ?: throw NoSuchElementException("No theme $uniqueKey ($source)")
        dao.upsert(item)
        return item
    }

    override suspend fun getColors(context: Context): List<DyColorsEntity> = database.dyColorsDao().getColors(TagType.Theme)

    override suspend fun getTags(context: Context): List<DyTagsEntity> = database.dyTagsDao().getTags(TagType.Theme)

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> = database.dyCategoriesDao().getCategories(TagType.Theme)

    override suspend fun getAllCreators(context: Context): List<String> = dao.getCreators()

    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> = dao.getRandomThemes()

    override suspend fun getUpdatedLocalItem(uuid: String): DyThemeEntity? = dao.getThemeByUUID(uuid)

    override suspend fun loadLikedItems(context: Context): List<DyThemeEntity> =
        dao.getRandomThemes().filter { DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id) }

    /** Flips the like flag and returns the new state. */
    override suspend fun likeItem(context: Context, item: DyThemeEntity): Boolean {
        val liked = !DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
        DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, liked)
        return liked
    }

    override suspend fun loadWishlistItems(context: Context): List<DyThemeEntity> =
        dao.getRandomThemes().filter { DyLocalPrefRepository.isInWishList(context, TagType.Theme, it.id) }

    override suspend fun loadMasters(context: Context, callback: suspend (isFirst: Boolean) -> Unit) =
        loadMasters(context, TagType.Theme, callback)

    override suspend fun getTopCategories(): List<DyCategoryEntity> =
        database.dyCategoriesDao().getCategories(TagType.Theme)

    override suspend fun loadDownloads(context: Context): List<DyThemeEntity> =
        dao.getRandomThemes().filter { DyLocalPrefRepository.isDownloadedThemeMain(context, it.name) }

    override suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<DyThemeEntity>, Int?> =
        searchItems(context, query, page)

    override suspend fun searchLocalItems(query: String): List<Any> =
        dao.searchThemesIndex("%${query.trim().lowercase()}%")

    /** Offline, paging is over at once so the stored themes are served. */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        if (!context.isNetworkAvailable()) canLoadMore = false
    }

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadMasters(context, TagType.Theme)

    override suspend fun checkShouldLoadMore(items: List<DyThemeEntity>) {
        if (items.isEmpty()) canLoadMore = false
    }

    override suspend fun loadRemoteItems(
        context: Context, page: Int,
        onDone: suspend (items: List<DyThemeEntity>, total: Int, error: String?) -> Unit
    ) {
        val result = try {
            ApiService.getThemes(context, page)
        } catch (e: Exception) {
            onDone(emptyList(), 0, e.message ?: e.toString())
            return
        }
        result.first.forEach { dao.upsert(it) }
        remoteItemsLoaded = true
        onDone(result.first, result.second, null)
    }

    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        item.downloaded = 1
        updateDownloaded(item)
    }

    override fun updateItem(item: DyThemeEntity) {
        GlobalScope.launch(Dispatchers.IO) { dao.upsert(item) }
    }

    override fun updateDownloaded(item: DyThemeEntity) {
        GlobalScope.launch(Dispatchers.IO) { dao.upsert(item) }
    }

    companion object {
        @Volatile
        private var instance: DyThemeRepository? = null

        @JvmStatic
        fun get(context: Context): DyThemeRepository =
            synchronized(this) {
                instance?.takeIf { it.appContext === context.applicationContext }
                    ?: DyThemeRepository(context).also { instance = it }
            }
    }
}
