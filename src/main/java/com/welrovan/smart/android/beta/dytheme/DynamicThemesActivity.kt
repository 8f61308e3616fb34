package com.welrovan.smart.android.beta.dytheme

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyStoreItem
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModel
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The theme store: the catalogue page by page from the theme server (the stored themes when
 * offline), with a tag strip that filters it, a search entry and the themes' detail screens.
 * Extras ID (theme uuid or id) and TYPE (a TagType name) open that item as a tap in the list does.
 */
open class DynamicThemesActivity : AppCompatActivity() {

    protected lateinit var repository: DyThemeRepository
    protected lateinit var viewModel: SearchViewModel<DyThemeEntity>
    protected lateinit var adapter: DyStoreAdapter
    protected val proViewTracker by lazy { ProViewTracker(this) }

    var hasInitializedBefore = false
    private var contentStarted = false
    private var filtered = false
    private var firstPageDone = false

    private lateinit var loading: ProgressBar
    private lateinit var empty: TextView
    private lateinit var tagStrip: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_themes)
        repository = DyThemeRepository.get(this)
        @Suppress("UNCHECKED_CAST")
        viewModel = ViewModelProvider(this, SearchViewModelFactory(repository))
            .get(SearchViewModel::class.java) as SearchViewModel<DyThemeEntity>
        loading = findViewById(R.id.dy_loading)
        empty = findViewById(R.id.dy_empty)
        tagStrip = findViewById(R.id.dy_tag_strip)
        adapter = DyStoreAdapter { openItem(it) }
        val list = findViewById<RecyclerView>(R.id.dy_theme_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1)) loadMore()
            }
        })
        findViewById<View>(R.id.dy_search).setOnClickListener {
            startActivityForResult(Intent().setClassName(this, SEARCH_ACTIVITY), REQUEST_SEARCH)
        }
        viewModel.items.observe(this) { items ->
            if (filtered) showItems(items, true)
        }
        repository.attachObserver(OBSERVER_KEY, RxUpdateObserver { busy ->
            loading.visibility = if (busy) View.VISIBLE else View.GONE
        })
        openFromIntent(intent)
    }

    /** After every subclass's onCreate, so their views (the ad container) are there. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        contentLoaded()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromIntent(intent)
    }

    private fun openFromIntent(intent: Intent?) {
        val id = intent?.getStringExtra("ID") ?: return
        if (id.isEmpty()) return
        val type = intent.getStringExtra("TYPE") ?: TagType.Theme.name
        // through openItem's gate, as a tap in the list; an item that can't be had opens the detail to say so
        lifecycleScope.launch {
            val item = try {
                withContext(Dispatchers.IO) {
                    val repo = if (type == TagType.Wallpaper.name) DyWallpaperRepository.get(this@DynamicThemesActivity) else repository
                    repo.getItem(applicationContext, id, "push")
                }
            } catch (e: Exception) {
                null
            }
            if (item != null) openItem(item)
            else startActivity(Intent().setClassName(this@DynamicThemesActivity, DETAIL_ACTIVITY).putExtra(EXTRA_UUID, id).putExtra(EXTRA_TYPE, type))
        }
    }

    /** A locked pro theme tapped in the search comes back with its key to pass the gate of openItem. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val key = data?.getStringExtra(EXTRA_UUID) ?: return
        if (requestCode == REQUEST_SEARCH) lifecycleScope.launch {
            openItem(withContext(Dispatchers.IO) { repository.getItem(applicationContext, key, "search") })
        }
    }

    override fun onDestroy() {
        repository.deAttachObserver(OBSERVER_KEY)
        repository.dispose(false)
        super.onDestroy()
    }

    open fun isRewardVideoLoaded(): Boolean = false

    open fun isOpenAdShowing(): Boolean = false

    /** An open ad is asked for unless a push message or another theme screen opened this one. */
    open fun canLoadOpenAd(): Boolean = !intent.hasExtra("FROM") && !intent.hasExtra("from_theme")

    /** Unlocks a pro item; here at once, subclasses show a rewarded ad first. */
    open fun startWatch(id: String, wall: Boolean, callback: (Boolean) -> Unit) {
        proViewTracker.markViewed(id)
        callback(true)
    }

    /** Starts loading the catalogue; later calls do nothing. */
    open fun contentLoaded() {
        if (contentStarted) return
        contentStarted = true
        lifecycleScope.launch {
            repository.loadMasters(applicationContext) { showTags() }
            loadMore()
        }
    }

    /** Called once the first page (or the stored themes) arrived; result is whether there are any. */
    open fun onLoadCompleted(result: Boolean) {
        empty.visibility = if (result) View.GONE else View.VISIBLE
    }

    private fun loadMore() {
        if (filtered) {
            viewModel.loadMore(applicationContext)
            return
        }
        // after paging ended the repository answers an empty page that would replace the catalogue
        if (repository.isLoading() || firstPageDone && !repository.canLoadMoreItem()) return
        lifecycleScope.launch {
            repository.loadItems(applicationContext) { items, drop ->
                runOnUiThread { showItems(items, drop) }
            }
            if (!firstPageDone) {
                firstPageDone = true
                runOnUiThread { onLoadCompleted(adapter.itemCount > 0) }
            }
        }
    }

    /** drop replaces what is shown (the stored themes after paging ended), else a page is appended. */
    private fun showItems(items: List<Any>, drop: Boolean) {
        if (drop) adapter.setItems(items) else adapter.addItems(items)
        empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private suspend fun showTags() {
        val tags = repository.getTags(applicationContext)
        runOnUiThread {
            tagStrip.removeAllViews()
            tagStrip.addView(chip(getString(R.string.dy_all)) {
                filtered = false
                repository.dispose(false)
                adapter.setItems(emptyList())
                loadMore()
            })
            tags.forEach { tag ->
                tagStrip.addView(chip(tag.name) {
                    filtered = true
                    viewModel.updateByTag(applicationContext, tag) { }
                })
            }
        }
    }

    private fun chip(text: String, click: () -> Unit): TextView =
        (layoutInflater.inflate(R.layout.dy_tag_chip, tagStrip, false) as TextView).apply {
            this.text = text
            setOnClickListener { click() }
        }

    protected open fun openItem(item: Any) {
        if (item !is DyStoreItem) return
        val key = item.uuid.ifEmpty { item.id.toString() }
        val pro = item.pro
        val type = if (item is DyWallpaperEntity) TagType.Wallpaper else TagType.Theme
        val open = {
            startActivityForResult(
                Intent().setClassName(this, DETAIL_ACTIVITY).putExtra(EXTRA_UUID, key).putExtra(EXTRA_TYPE, type.name)
                    .putExtra("from_theme", true), REQUEST_DETAIL
            )
        }
        if (pro && !proViewTracker.isViewed(key)) {
            startWatch(key, type == TagType.Wallpaper) { ok -> if (ok) open() }
        } else {
            open()
        }
    }

    companion object {
        const val EXTRA_UUID = "uuid"
        const val EXTRA_TYPE = "type"
        const val REQUEST_DETAIL = 4391
        const val REQUEST_SEARCH = 4392
        /** The app's screens built on DyThemeDetailActivity and DySearchThemeActivity. */
        const val DETAIL_ACTIVITY = "com.welrovan.smart.android.beta.settings.ui.ThemeDetailsActivity"
        const val SEARCH_ACTIVITY = "com.welrovan.smart.android.beta.settings.ui.SearchThemeActivity"
        private const val OBSERVER_KEY = "DynamicThemesActivity"
    }
}
