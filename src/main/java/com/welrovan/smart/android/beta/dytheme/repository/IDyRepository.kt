/*
 * Defines what a repository of downloadable items of type T must provide: observers kept by string
 * key, a top-items list, and paged lookups by category, tag, color, creator and search query. It
 * also covers likes, wishlists and downloads. Most lookups are suspend functions. Paged results
 * pair the items with a page number, which is nullable in the loadX and searchQuery forms but not
 * in getItemsByX or searchItems. download is not suspend and reports back through callbacks
 * instead.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.model.TrendingItem

import java.io.File

interface IDyRepository<T> {

    /**
     * Each observer is stored under a key, and deAttachObserver takes that same key to remove it.
     */
    fun attachObserver(key: String, obs: RxUpdateObserver)

    fun deAttachObserver(key: String)

    fun setTopItems(topItems: List<T>)

    fun dispose(clearTop: Boolean)

    fun getAllTopItems(): List<T>

    /**
     * Unlike getDownloadSize, this is not suspend, so implementations answer on the caller's
     * thread.
     */
    fun getDownloadFile(
        context: Context,
        item: T
    ): File?

    suspend fun getDownloadSize(context: Context, item: T): String

    fun getStorageUrl(): String

    suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ): Pair<List<T>, Int?>

    suspend fun loadTrending(context: Context): List<TrendingItem>

    suspend fun loadRelatedItems(context: Context, item: T): List<T>

    /**
     * These related lookups return a nullable pair, so callers must handle null as well as an
     * empty list.
     */
    suspend fun loadRelatedByTag(
        context: Context,
        tag: DyTagsEntity,
        page: Int
    ): Pair<List<T>, Int?>?

    suspend fun loadRelatedByColor(
        context: Context,
        color: DyColorsEntity,
        page: Int
    ): Pair<List<T>, Int?>?

    suspend fun loadRelatedByCreator(
        context: Context,
        creator: String,
        page: Int
    ): Pair<List<T>, Int?>?

    suspend fun getItem(context: Context, uniqueKey: String, source: String): T

    suspend fun getColors(context: Context): List<DyColorsEntity>

    suspend fun getTags(context: Context): List<DyTagsEntity>

    suspend fun getCategories(context: Context): List<DyCategoryEntity>

    suspend fun getAllCreators(context: Context): List<String>

    suspend fun getCreators(context: Context): List<String>

    /**
     * One page of items with the filter and the number of pages, from the server or, offline,
     * from the stored items.
     */
    suspend fun getItemsByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<T>, Int>

    suspend fun getItemsByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<T>, Int>

    suspend fun getItemsByCreator(context: Context, creator: String, page: Int): Pair<List<T>, Int>

    suspend fun getItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<T>, Int>

    suspend fun searchItems(context: Context, query: String, page: Int): Pair<List<T>, Int>

    suspend fun getLocalItems(context: Context): List<T>

    fun hasEmptyItems(): Boolean

    fun canLoadMoreItem(): Boolean

    suspend fun getUpdatedLocalItem(uuid: String): T?

    suspend fun loadItems(
        context: Context,
        callback: suspend (List<T>, drop: Boolean) -> Unit
    )

    suspend fun loadLikedItems(context: Context): List<T>

    suspend fun likeItem(context: Context, item: T): Boolean

    suspend fun loadWishlistItems(context: Context): List<T>

    /**
     * Success is delivered through the callback rather than as a return value.
     */
    suspend fun loadMasters(context: Context, callback: suspend (success: Boolean) -> Unit)

    suspend fun getTopCategories(): List<DyCategoryEntity>

    suspend fun loadDownloads(context: Context): List<T>
    suspend fun searchQuery(
        context: Context,
        query: String,
        page: Int
    ): Pair<List<T>, Int?>

    /**
     * onProgress receives a percentage, and onDone reports success together with the resulting
     * file, which may be null. extractFile is handed to the implementation as given.
     */
    fun download(
        context: Context,
        item: T,
        extractFile: Boolean,
        onProgress: (percent: Int) -> Unit,
        onDone: (success: Boolean, file: File?) -> Unit
    )

    /**
     * Returns List<Any> rather than List<T>, so callers must check each element's type.
     */
    suspend fun searchLocalItems(query: String): List<Any>
    fun isLoading(): Boolean
}
