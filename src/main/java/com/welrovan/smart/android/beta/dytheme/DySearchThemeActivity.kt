/*
 * Ties one SearchViewModel to four views. Each edit goes to onSearchQueryChanged, and its
 * searchResults flow fills the suggestion list. The IME search action, a tapped suggestion and
 * reaching the list bottom call searchAny, updateByTag, updateByCreator or loadMore, and the items
 * LiveData then replaces the result rows. Tapping a theme opens the detail screen by class name,
 * or, for a pro theme not yet watched, hands its key back to the caller. init runs with
 * TagType.Theme, and its callback leads to loadBanner.
 */
package com.welrovan.smart.android.beta.dytheme

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeSearchPageIndex
import com.welrovan.smart.android.beta.dytheme.model.SearchModel
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModel
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme search: type-ahead suggestions (stored names, tags and creators) while typing, a text
 * search on the IME action, and a result list that pages on scrolling.
 */
open class DySearchThemeActivity : AppCompatActivity() {

    /**
     * Protected so subclasses can reach it.
     */
    protected lateinit var viewModel: SearchViewModel<DyThemeEntity>
    private lateinit var results: DyStoreAdapter
    private lateinit var suggestionsAdapter: ArrayAdapter<String>
    /**
     * The adapter holds only names, so a tapped position is mapped back through this list to its
     * SearchModel. Both are refilled together in the collector below, which keeps positions in
     * step.
     */
    private val suggestions = mutableListOf<SearchModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_search_theme)
        val repository = DyThemeRepository.get(this)
        // The provider returns SearchViewModel without a type argument, so the cast to
        // DyThemeEntity is unchecked.
        @Suppress("UNCHECKED_CAST")
        viewModel = ViewModelProvider(this, SearchViewModelFactory(repository))
            .get(SearchViewModel::class.java) as SearchViewModel<DyThemeEntity>

        val input = findViewById<EditText>(R.id.dy_search_input)
        val suggestionList = findViewById<ListView>(R.id.dy_search_suggestions)
        val loading = findViewById<ProgressBar>(R.id.dy_search_loading)
        val list = findViewById<RecyclerView>(R.id.dy_search_results)

        // Rows are typed Any, and only DyThemeEntity taps open something; other items are ignored.
        results = DyStoreAdapter { item -> if (item is DyThemeEntity) open(item) }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = results
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Direction 1 is downward: the test is true once the last row is fully shown, and
                // loadMore is then called on each scroll callback while it stays so.
                if (!recyclerView.canScrollVertically(1)) viewModel.loadMore(applicationContext)
            }
        })

        suggestionsAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        suggestionList.adapter = suggestionsAdapter
        suggestionList.setOnItemClickListener { _, _, position, _ ->
            suggestions.getOrNull(position)?.let { pick(it) }
            // Hidden after any tap, even one whose position has no model.
            suggestionList.visibility = View.GONE
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is sent as an empty query.
                viewModel.onSearchQueryChanged(s?.toString() ?: "")
            }
        })
        // Only the search action is consumed; other actions return false and keep their default
        // handling.
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                suggestionList.visibility = View.GONE
                viewModel.searchAny(applicationContext, v.text.toString())
                true
            } else false
        }

        viewModel.items.observe(this) { results.setItems(it) }
        // Only a true value shows the spinner; false and null both hide it.
        viewModel.loadingState.observe(this) { loading.visibility = if (it == true) View.VISIBLE else View.GONE }
        // Collected in lifecycleScope, so collection stops when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.searchResults.collect { list ->
                suggestions.clear()
                suggestions.addAll(list)
                suggestionsAdapter.clear()
                suggestionsAdapter.addAll(list.map { it.name })
                // No suggestions hides the list, so an empty dropdown never shows.
                suggestionList.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        // The callback may come from any thread, so it moves to the UI thread before loadBanner
        // touches views.
        viewModel.init(this, TagType.Theme) { runOnUiThread { loadBanner() } }
    }

    /** A tag filters by tag, a creator by creator, a stored theme opens as a result does. */
    private fun pick(model: SearchModel) {
        // The branch is chosen by what model.id is. A DyTagsEntity filters by that tag. The AUTHOR
        // marker (compared by equality) filters by creator name. A page index looks up a stored
        // theme. Anything else runs a text search on the name.
        when (val id = model.id) {
            is DyTagsEntity -> viewModel.updateByTag(applicationContext, id) { }
            QueryType.AUTHOR -> viewModel.updateByCreator(applicationContext, model.name) { }
            is DyThemeSearchPageIndex -> lifecycleScope.launch {
                val key = id.id.toString()
                // The theme is fetched off the main thread with source "search". If that throws,
                // the detail screen is opened by key alone and loads the theme itself.
                try {
                    open(withContext(Dispatchers.IO) { DyThemeRepository.get(this@DySearchThemeActivity).getItem(applicationContext, key, "search") })
                } catch (e: Exception) {
                    openDetail(key)
                }
            }
            else -> viewModel.searchAny(applicationContext, model.name)
        }
    }

    /** A locked pro theme goes back to the list, whose startWatch gate unlocks it first. */
    private fun open(item: DyThemeEntity) {
        // The uuid is preferred, and an empty one falls back to the id as text, e.g. id 42 gives
        // "42". That one key serves both the pro check and the detail extra.
        val key = item.uuid.ifEmpty { item.id.toString() }
        // Non-pro themes, and pro themes already marked in ProViewTracker, go straight to the
        // detail screen.
        if (item.pro && !ProViewTracker(this).isViewed(key)) {
            setResult(RESULT_OK, Intent().putExtra(DynamicThemesActivity.EXTRA_UUID, key))
            finish()
        } else openDetail(key)
    }

    private fun openDetail(key: String) {
        // Opened by class name with type Theme, so the detail screen takes its theme branch.
        startActivity(Intent().setClassName(this, DynamicThemesActivity.DETAIL_ACTIVITY)
            .putExtra(DynamicThemesActivity.EXTRA_UUID, key)
            .putExtra(DynamicThemesActivity.EXTRA_TYPE, TagType.Theme.name))
    }

    /** Called once the search data is ready; subclasses put a banner in banner_parent. */
    open fun loadBanner() {}
}
