/*
 * One store repository, shared by themes and wallpapers, that reads pages from the theme server
 * and copies every fetched item into the database. When the device is offline or a request fails,
 * it serves the stored items instead, filtered in Kotlin. Listing by tag, color, category, creator
 * or search text all goes through one private query path. tagType picks this kind's rows from the
 * master tables and its keys in DyLocalPrefRepository. Likes, the wishlist and download state are
 * read from those preferences, while items are written back through upsert.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyStoreItem
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.model.TrendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One kind of item of the store (themes or wallpapers): pages come from the theme server and are
 * kept in the database, which serves them when offline. Subclasses name the server call, the
 * table and where a download goes.
 */
abstract class DyStoreRepository<T : DyStoreItem>(context: Context, private val tagType: TagType) : DyRepository<T>() {

    /**
     * This holds the application context rather than the caller's. The get() methods of the
     * subclasses compare it by identity to decide whether to reuse the cached instance.
     */
    internal val appContext: Context = context.applicationContext

    init {
        // This runs at construction, before any method here can reach database.
        checkInitDb(appContext)
    }

    /**
     * Java callers see this method as getStoreDatabase.
     */
    @JvmName("getStoreDatabase")
    fun getDatabase(): DyThemesDatabase = database

    /** The server's page of items that match the filter. */
    protected abstract suspend fun fetchItems(context: Context, page: Int, filter: Map<String, String>): Pair<List<T>, Int>

    /** The enabled items kept in the database. */
    protected abstract suspend fun storedItems(): List<T>

    /**
     * Every item fetched from the server passes through here, and so does every local change to
     * downloaded.
     */
    protected abstract suspend fun upsert(item: T)

    /**
     * getItem tries this first, and getUpdatedLocalItem uses it.
     */
    protected abstract suspend fun findByUuid(uuid: String): T?

    protected abstract suspend fun findById(id: Int): T?

    protected abstract suspend fun creators(): List<String>

    /**
     * The pattern arrives already lowercased and wrapped in % by searchLocalItems.
     */
    protected abstract suspend fun searchIndex(pattern: String): List<Any>

    /**
     * The check uses the item's name, the same name the subclasses use as its folder.
     */
    protected abstract fun isDownloadedMain(context: Context, name: String): Boolean

    /** The other items of the item's first tag. */
    protected open suspend fun relatedByTag(context: Context, tag: DyTagsEntity): List<T> =
        getItemsByTag(context, tag, 1).first

    /**
     * context is not used, so this gives the same result as getDownloadUrlOnly.
     */
    override suspend fun getDownloadUrl(context: Context, item: T): String = getDownloadUrlOnly(item)

    /**
     * A file that starts with "http" is used unchanged. Otherwise the storage base and the file
     * path are joined with exactly one '/', so "base/" and "/a.zip" become "base/a.zip".
     */
    override suspend fun getDownloadUrlOnly(item: T): String =
        if (item.file.startsWith("http")) item.file else getStorageUrl().trimEnd('/') + "/" + item.file.trimStart('/')

    /** Online: the server's page for the filter; offline: the stored items that match, as one page. */
    private suspend fun query(context: Context, type: QueryType, id: Any, page: Int, local: (T) -> Boolean): Pair<List<T>, Int> {
        if (context.isNetworkAvailable()) {
            try {
                // ApiService.filterOf turns the query type and id into the server's filter
                // parameters.
                val (items, total) = fetchItems(context, page, ApiService.filterOf(type, id))
                // Each fetched item is stored, so a later offline query can find it locally.
                items.forEach { upsert(it) }
                return items to total
            } catch (e: Exception) {
                // A failed request is logged and then falls through to the local result.
                logMessage("query failed: ${e.message}")
            }
        }
        // Offline, page 1 returns all matching stored items, and any later page returns an empty
        // list. The page count is 1 either way, so the pager stops after the first page.
        return if (page == 1) storedItems().filter(local) to 1 else emptyList<T>() to 1
    }

    /**
     * The id is wrapped in commas before matching, so tag 5 matches ",1,5," but not ",15,".
     */
    override suspend fun getItemsByTag(context: Context, tag: DyTagsEntity, page: Int) =
        query(context, QueryType.TAG, tag.id, page) { it.tagIds.contains(",${tag.id},") }

    override suspend fun getItemsByColor(context: Context, color: DyColorsEntity, page: Int) =
        query(context, QueryType.COLOR, color.id, page) { it.colorIds.contains(",${color.id},") }

    override suspend fun getItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        query(context, QueryType.CATEGORY, category.id, page) { it.categoryIds.contains(",${category.id},") }

    /**
     * The local fallback compares creators exactly, so the match is case-sensitive.
     */
    override suspend fun getItemsByCreator(context: Context, creator: String, page: Int) =
        query(context, QueryType.AUTHOR, creator, page) { it.creator == creator }

    override suspend fun searchItems(context: Context, query: String, page: Int): Pair<List<T>, Int> {
        // Stored search keys are lower case, so the local key is lowercased too. The server gets
        // the trimmed text in its original case, so "  Ocean " is sent as "Ocean" and matched
        // locally as "ocean".
        val key = query.trim().lowercase()
        return query(context, QueryType.SEARCH, query.trim(), page) { it.localSearchKey.contains(key) }
    }

    override suspend fun getCreators(context: Context): List<String> = creators()

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<T>, Int?> =
        getItemsByCategory(context, category, page)

    override suspend fun loadTrending(context: Context): List<TrendingItem> = loadTrending(context, tagType)

    override suspend fun loadRelatedItems(context: Context, item: T): List<T> {
        // ",7,12," splits into "", "7", "12", "", and the first non-empty part gives tag 7. An
        // empty or non-numeric first id returns no related items.
        val tagId = item.tagIds.split(",").firstOrNull { it.isNotEmpty() }?.toIntOrNull() ?: return emptyList()
        // The stored tag is used when it exists. Otherwise a tag holding only the id and this type
        // is enough to run the query.
        val tag = database.dyTagsDao().getTags(tagType).firstOrNull { it.id == tagId }
            ?: DyTagsEntity(tagId, tagType)
        // The item itself is removed from its own related list.
        return relatedByTag(context, tag).filter { it.id != item.id }
    }

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<T>, Int?>? =
        getItemsByTag(context, tag, page)

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<T>, Int?>? =
        getItemsByColor(context, color, page)

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<T>, Int?>? =
        getItemsByCreator(context, creator, page)

    /** By uuid, then by id, from the database, else from the server. */
    override suspend fun getItem(context: Context, uniqueKey: String, source: String): T {
        // The lookup runs by uuid, then by numeric id, and only then asks the server.
        findByUuid(uniqueKey)?.let { return it }
        uniqueKey.toIntOrNull()?.let { id -> findById(id)?.let { return it } }
        // Errors from fetchItems are not caught here; they reach the caller.
        val (items, _) = fetchItems(context, 1, mapOf("uuid" to uniqueKey))
        val item = items.firstOrNull()
            ?: throw NoSuchElementException("No ${tagType.name.lowercase()} $uniqueKey ($source)")
        // The item fetched from the server is stored before it is returned.
        upsert(item)
        return item
    }

    override suspend fun getColors(context: Context): List<DyColorsEntity> = database.dyColorsDao().getColors(tagType)

    override suspend fun getTags(context: Context): List<DyTagsEntity> = database.dyTagsDao().getTags(tagType)

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> = database.dyCategoriesDao().getCategories(tagType)

    override suspend fun getAllCreators(context: Context): List<String> = creators()

    override suspend fun getLocalItems(context: Context): List<T> = storedItems()

    override suspend fun getUpdatedLocalItem(uuid: String): T? = findByUuid(uuid)

    override suspend fun loadLikedItems(context: Context): List<T> =
        storedItems().filter { DyLocalPrefRepository.isLiked(context, tagType, it.id) }

    /** Flips the like flag and returns the new state. */
    override suspend fun likeItem(context: Context, item: T): Boolean {
        // The new state is the opposite of the stored one, and it is written before being
        // returned.
        val liked = !DyLocalPrefRepository.isLiked(context, tagType, item.id)
        DyLocalPrefRepository.toggleLiked(context, tagType, item.id, liked)
        return liked
    }

    override suspend fun loadWishlistItems(context: Context): List<T> =
        storedItems().filter { DyLocalPrefRepository.isInWishList(context, tagType, it.id) }

    override suspend fun loadMasters(context: Context, callback: suspend (success: Boolean) -> Unit) =
        loadMasters(context, tagType, callback)

    override suspend fun getTopCategories(): List<DyCategoryEntity> =
        database.dyCategoriesDao().getCategories(tagType)

    override suspend fun loadDownloads(context: Context): List<T> =
        storedItems().filter { isDownloadedMain(context, it.name) }

    override suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<T>, Int?> =
        searchItems(context, query, page)

    /**
     * "  Red " becomes the pattern "%red%".
     */
    override suspend fun searchLocalItems(query: String): List<Any> =
        searchIndex("%${query.trim().lowercase()}%")

    /** Offline, paging is over at once so the stored items are served. */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        // prefUpdatedTime is not used. Online, canLoadMore keeps whatever value it already had.
        if (!context.isNetworkAvailable()) canLoadMore = false
    }

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadMasters(context, tagType)

    override suspend fun checkShouldLoadMore(items: List<T>) {
        // An empty page ends paging, and a non-empty page leaves canLoadMore as it was.
        if (items.isEmpty()) canLoadMore = false
    }

    override suspend fun loadRemoteItems(
        context: Context, page: Int,
        onDone: suspend (items: List<T>, total: Int, error: String?) -> Unit
    ) {
        // A failure reports an empty list, a total of 0 and the error text. It returns before
        // anything is stored and before remoteItemsLoaded is set.
        val result = try {
            fetchItems(context, page, emptyMap())
        } catch (e: Exception) {
            onDone(emptyList(), 0, e.message ?: e.toString())
            return
        }
        // Items are stored before remoteItemsLoaded is set and before onDone runs.
        result.first.forEach { upsert(it) }
        remoteItemsLoaded = true
        onDone(result.first, result.second, null)
    }

    override fun onDownloaded(context: Context, item: T) {
        // The flag is set on the caller's object itself, and then that object is persisted.
        item.downloaded = 1
        updateDownloaded(item)
    }

    override fun updateItem(item: T) {
        // The write runs in the background and the caller does not wait for it, so a read made
        // right after this call may still see the old row.
        GlobalScope.launch(Dispatchers.IO) { upsert(item) }
    }

    override fun updateDownloaded(item: T) = updateItem(item)
}
