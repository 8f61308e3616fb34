/*
 * Drives a search screen over items of type T supplied by the repository, exposing results through
 * LiveData and a StateFlow. After init loads master data, the tag, category and color lists and
 * the local suggestions are filled. The update methods and searchAny each start a new query at
 * page 1 and record which kind of query is current. loadMore reads that record to fetch and append
 * the next page. Typed text goes a separate way: through a debounced flow into searchResults,
 * which mixes repository hits with the in-memory suggestions.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeSearchPageIndex
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperSearchPageIndex
import com.welrovan.smart.android.beta.dytheme.model.SearchModel
import com.welrovan.smart.android.beta.dytheme.repository.IDyRepository
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needed because debounce in the init block is marked as a preview API in kotlinx.coroutines.
 */
@OptIn(FlowPreview::class)
class SearchViewModel<T>(val repository: IDyRepository<T>) : ViewModel() {

    /**
     * Runs on viewModelScope's main dispatcher and passes the application context so the
     * repository holds no screen-scoped context. callbackInit receives updateSearchModels' result,
     * which is true when any tags or colors exist.
     */
    fun init(
        context: Context, tagType: TagType, callbackInit: (isEmpty: Boolean) -> Unit
    ) {
        viewModelScope.launch {
            loadingState.postValue(true)
            repository.loadMasters(context.applicationContext) {
                callbackInit(updateSearchModels(context, tagType))
                loadingState.postValue(false)
            }
        }
    }

    /**
     * Starts false. loadMore proceeds only when the value is exactly false, and searchAny skips
     * while it is true; both read the current value, which reflects a postValue only once the main
     * thread has applied it.
     */
    val loadingState: MutableLiveData<Boolean> = MutableLiveData(false)

    val tags: MutableLiveData<List<DyTagsEntity>> = MutableLiveData<List<DyTagsEntity>>()
    val items: MutableLiveData<List<T>> = MutableLiveData<List<T>>()
    val categories: MutableLiveData<List<DyCategoryEntity>> = MutableLiveData<List<DyCategoryEntity>>()
    val colors: MutableLiveData<List<DyColorsEntity>> = MutableLiveData<List<DyColorsEntity>>()
    /**
     * Null means the current query is a free-text search, so loadMore's else branch continues with
     * currentQuery.
     */
    internal var currentQueryType: QueryType? = null

    /**
     * One-based page of the current query, reset to 1 by every new query and raised before each
     * loadMore fetch. With maxPage 3, canLoadMore is true after pages 1 and 2 and false after page
     * 3.
     */
    internal var page: Int = 1
    private var currentCategory: DyCategoryEntity? = null
    internal var currentTag: DyTagsEntity? = null
    private var currentColor: DyColorsEntity? = null
    /**
     * Lets searchAny ignore a repeat of the same text and lets loadMore continue the text search.
     */
    internal var currentQuery: String = ""
    private var currentAuthor: String = ""

    var canLoadMore = false


    /**
     * Filled by updateSearchModels with addAll, which appends without clearing, so a second init
     * adds the same tags and creators again.
     */
    private val localSuggestions = mutableListOf<SearchModel>()

    private val _searchQuery = MutableStateFlow("")

    internal val _searchResults = MutableStateFlow<List<SearchModel>>(emptyList())
    val searchResults: StateFlow<List<SearchModel>> = _searchResults

    init {
        viewModelScope.launch {
            // debounce waits for 300 ms without a change, so typing "sun" then "sunset" quickly
            // emits only "sunset". The filter drops blank or shorter text, distinctUntilChanged
            // skips a repeat, and collectLatest cancels a search still running when newer text
            // arrives. Text under three characters leaves the previous results in place. Database
            // hits come first, then local suggestions.
            _searchQuery.debounce(300).filter { it.isNotBlank() && it.length >= 3 }.distinctUntilChanged()
                .collectLatest { query ->
                    _searchResults.value =
                        searchFromDb(query) + filterLocal(query)
                }

        }
    }

    /**
     * The lookup runs on IO and the callback is dispatched on Main; when the repository returns
     * null, no callback is made.
     */
    fun updateDownloadStatus(
        uuid: String,
        callback: (T) -> Unit,
    ) {
        viewModelScope.launch(IO) {
            val localItem = repository.getUpdatedLocalItem(uuid = uuid)
            if (localItem != null) {
                viewModelScope.launch(Main) {
                    callback(localItem)
                }

            }
        }
    }

    /**
     * For COLOR, TAG and CATEGORY the query is JSON parsed by Gson into the matching entity; for
     * AUTHOR it is the creator name itself. A null AUTHOR query does nothing, so no callback is
     * made.
     */
    private fun initTags(
        context: Context, query: String?, qType: QueryType, callbackInit: (isEmpty: Boolean) -> Unit
    ) {
        when (qType) {
            QueryType.COLOR -> {
                val model = Gson().fromJson(query, DyColorsEntity::class.java)
                updateByColor(
                    context,
                    model, callbackInit
                )
            }

            QueryType.TAG -> {
                val model = Gson().fromJson(query, DyTagsEntity::class.java)

                updateByTag(
                    context,
                    model, callbackInit
                )
            }

            QueryType.CATEGORY -> {

                val model = Gson().fromJson(query, DyCategoryEntity::class.java)
                updateByCategory(
                    context,
                    model, callbackInit
                )
            }

            QueryType.AUTHOR -> {
                if (query != null) {
                    updateByCreator(
                        context,
                        query, callbackInit
                    )
                }
            }

            else -> {
                // Any other query type reports true and clears loading without fetching.
                callbackInit(true)
                loadingState.postValue(false)
            }
        }
    }

    /**
     * The four reads run one after another on IO. Tag suggestions keep the tag entity as their id,
     * while creator suggestions use QueryType.AUTHOR as id with the creator as name. The result
     * counts only tags and colors: zero tags with five colors still returns true.
     */
    internal suspend fun updateSearchModels(context: Context, tagType: TagType): Boolean {

        val tagList = withContext(IO) { repository.getTags(context) }
        val categoryList = withContext(IO) { repository.getCategories(context) }
        val colorList = withContext(IO) { repository.getColors(context) }
        val creatorList = withContext(IO) { repository.getCreators(context) }
        tags.postValue(tagList)
        categories.postValue(categoryList)
        colors.postValue(colorList)
        val localModels = tagList.map {
            SearchModel(
                name = it.name, type = tagType, id = it, isLocal = true
            )
        } + creatorList.map {
            SearchModel(
                id = QueryType.AUTHOR, name = it, isLocal = true, type = tagType
            )
        }
        localSuggestions.addAll(localModels)
        return (tagList.isNotEmpty() || colorList.isNotEmpty())

    }

    /**
     * Unlike the other update methods, the whole body runs inside withContext(IO), so the callback
     * is invoked on an IO thread. It receives true when the first page has items.
     */
    fun updateByTag(context: Context, tag: DyTagsEntity, callback: (isEmpty: Boolean) -> Unit) {
        viewModelScope.launch {
            loadingState.postValue(true)
            withContext(IO) {
                currentQueryType = QueryType.TAG
                page = 1
                currentTag = tag
                canLoadMore = false
                val (list, maxPage) = repository.getItemsByTag(context, tag, page)
                items.postValue(list)
                callback.invoke(list.isNotEmpty())
                loadingState.postValue(false)
                // Example: maxPage 1 on page 1 gives false, so loadMore stops at once.
                canLoadMore = (maxPage > page)
            }
        }
    }

    fun updateByColor(
        context: Context, color: DyColorsEntity, callback: (isEmpty: Boolean) -> Unit
    ) {
        // update items and notify ui
        viewModelScope.launch {
            // State is recorded on the main thread before the IO fetch, so loadMore sees the new
            // query type even while the fetch runs.
            currentQueryType = QueryType.COLOR
            page = 1
            currentColor = color
            loadingState.postValue(true)
            canLoadMore = false
            val (items, maxPage) = withContext(IO) { repository.getItemsByColor(context, color, page) }
            this@SearchViewModel.items.postValue(items)
            callback.invoke(items.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = (maxPage > page)
        }
    }

    fun updateByCreator(
        context: Context, creator: String, callback: (isEmpty: Boolean) -> Unit
    ) {
        // update items and notify ui
        viewModelScope.launch {
            currentQueryType = QueryType.AUTHOR
            page = 1
            currentAuthor = creator
            loadingState.postValue(true)
            canLoadMore = false
            val (items, maxPage) = withContext(IO) { repository.getItemsByCreator(context, creator, page) }
            this@SearchViewModel.items.postValue(items)
            callback.invoke(items.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = (maxPage > page)
        }
    }

    fun updateByCategory(
        context: Context, category: DyCategoryEntity, callback: (isEmpty: Boolean) -> Unit
    ) {
        // update items and notify ui
        viewModelScope.launch {
            currentQueryType = QueryType.CATEGORY
            page = 1
            currentCategory = category
            loadingState.postValue(true)
            val (items, maxPage) = withContext(IO) { repository.getItemsByCategory(context, category, page) }
            this@SearchViewModel.items.postValue(items)
            callback.invoke(items.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = (maxPage > page)
        }

    }

    /**
     * Three guards apply: the trimmed text must have at least three characters, no load may be
     * running, and the text must differ from the last search. For example, "  ab " trims to length
     * 2 and is ignored. The text is stored untrimmed, and no callback reports emptiness.
     */
    fun searchAny(context: Context, query: String) {
        if (query.trim().length < 3) return
        if (loadingState.value == true) return
        if (query == currentQuery) return
        viewModelScope.launch {
            currentQueryType = null
            page = 1
            currentQuery = query
            loadingState.postValue(true)
            val (items, maxPage) = withContext(IO) { repository.searchItems(context, query, page) }
            this@SearchViewModel.items.postValue(items)
            loadingState.postValue(false)
            canLoadMore = (maxPage > page)
        }
    }

    /** Local search */
    internal fun filterLocal(query: String): List<SearchModel> {
        // Case-insensitive substring match on suggestion names.
        return localSuggestions.filter { it.name.contains(query, ignoreCase = true) }
    }

    /** Search the local database */
    internal suspend fun searchFromDb(query: String): List<SearchModel> {
        // Only theme and wallpaper index rows become suggestions, tagged Theme or Wallpaper;
        // mapNotNull drops any other row type.
        val res = withContext(IO) { repository.searchLocalItems(query) }
        return res.mapNotNull {
            when (it) {
                is DyThemeSearchPageIndex -> {
                    SearchModel(
                        id = it, name = it.name, type = TagType.Theme
                    )
                }

                is DyWallpaperSearchPageIndex -> {
                    SearchModel(
                        id = it, name = it.name, type = TagType.Wallpaper
                    )
                }

                else -> null
            }
        }
    }

    /** Called when the search text changes */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun loadMore(context: Context) {

        if (!canLoadMore) return
        // A null value also blocks, not only true.
        if (loadingState.value != false) return

        viewModelScope.launch {
            loadingState.postValue(true)

            // page is raised only in the branches that actually fetch; a missing tag, color or
            // category yields an empty pair, which ends paging below.
            val (items, maxPage) = when (currentQueryType) {

                QueryType.TAG -> {
                    val tag = currentTag
                    if (tag != null) {
                        page++
                        withContext(IO) { repository.getItemsByTag(context, tag, page) }
                    } else Pair(emptyList<T>(), page)
                }

                QueryType.COLOR -> {
                    val color = currentColor
                    if (color != null) {
                        page++
                        withContext(IO) { repository.getItemsByColor(context, color, page) }
                    } else Pair(emptyList<T>(), page)
                }

                QueryType.CATEGORY -> {
                    val category = currentCategory
                    if (category != null) {
                        page++
                        withContext(IO) { repository.getItemsByCategory(context, category, page) }
                    } else Pair(emptyList<T>(), page)
                }

                QueryType.AUTHOR -> {
                    page++
                    withContext(IO) { repository.getItemsByCreator(context, currentAuthor, page) }
                }

                else -> {
                    // Default: continue the text search
                    if (currentQuery.trim().length < 3) Pair(emptyList<T>(), page)
                    else {
                        page++
                        withContext(IO) { repository.searchItems(context, currentQuery, page) }
                    }
                }
            }

            // Labels the log with the query type, or "Search" for a text search.
            Log.e(
                "LOAD MORE",
                "items by ${currentQueryType?.name ?: "Search"}  : ${items.size} maxPage=:$maxPage "
            )

            // An empty page sets canLoadMore false without lowering page. The next new query
            // resets it anyway.
            if (items.isNotEmpty()) {
                canLoadMore = maxPage > page
                // New items are appended to the list already shown; when nothing has been posted
                // yet, the page becomes the whole list.
                val existing = this@SearchViewModel.items.value
                if (existing != null) {
                    this@SearchViewModel.items.postValue(existing + items)
                } else {
                    this@SearchViewModel.items.postValue(items)
                }
            } else {
                canLoadMore = false
            }

            loadingState.postValue(false)
        }
    }


}
