/*
 * Exercises the theme store against a local ThemeServer built fresh for each test from sample
 * files in a temporary folder, with its URL handed to ApiService. Two helpers bridge the paused
 * main looper: await runs suspend repository calls on the IO dispatcher while the looper idles,
 * and pumpUntil advances the looper's clock until a condition holds or 20 s pass. storeFromPush,
 * startedBy and openFromPush follow the route a push takes from ThemesActivity to the detail
 * screen, and adsReady and searchProSunrise prepare the ad and pro-theme gate checks. Tests cover
 * paging online and offline, tag, text and creator searches, downloads, applying, ads and the
 * gate.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.welrovan.smart.android.beta.CoreTestSupport
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.WallpaperManagerTestShadow
import com.welrovan.smart.androidx.NexusLauncherActivity
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModel
import com.welrovan.smart.android.beta.screenlock.locker.ActionConsts
import com.welrovan.smart.android.beta.settings.ThemeSettings
import com.welrovan.smart.android.beta.settings.ui.SearchThemeActivity
import com.welrovan.smart.android.beta.settings.ui.ThemeDetailsActivity
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.utils.AppOpenManager
import com.welrovan.smart.android.beta.utils.ConsentHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.theme.ThemeServer

/** The theme store against the stand-in theme server (3 sample themes and 2 wallpapers, 2 per page). */
@RunWith(RobolectricTestRunner::class)
class ThemeStoreTest {
    /**
     * A new folder for each test, so a theme.json rewritten to pro does not reach later tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * aCreatorsThemesPageOnByThatCreator replaces it with a one-per-page server; tearDown stops
     * whichever instance is current.
     */
    private lateinit var server: ThemeServer

    @Before
    fun setUp() {
        CoreTestSupport.freshProcessState(ctx)
        ThemeServer.layDownSample(folder.root)
        // The second argument is the page size: with 2 here, the three sample themes take two
        // pages.
        server = ThemeServer(folder.root, 2)
        // start(0) picks a free port and returns the URL the app is pointed at.
        ApiService.setServerUrl(ctx, server.start(0))
        setOnline(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun setOnline(online: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Offline means capabilities with no transport at all, set on the active network rather
        // than removing the network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs block off the main thread while the (paused) main looper is pumped. */
    private fun <R> await(block: suspend () -> R): R {
        // Stays null until block ends; runCatching carries a failure back so getOrThrow rethrows
        // it on the test thread, and a block still running after 20 s makes the !! throw.
        var result: Result<R>? = null
        // The block runs off the test thread, which owns the paused main looper, so anything it
        // posts to the main thread completes because the loop below keeps idling.
        GlobalScope.launch(Dispatchers.IO) { result = runCatching { block() } }
        val end = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < end) {
            // idle() runs only tasks already due and does not move the clock, unlike pumpUntil.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    /** Runs the main looper, frames included, until check holds. */
    private fun pumpUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check() && System.currentTimeMillis() < end) {
            // Each step advances the looper clock by 20 ms so delayed posts and frame callbacks
            // fire; reaching the 20 s limit fails nothing by itself, the following assertion does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The store opened by a push message on an item (as the notification does) and the detail it starts. */
    private fun openFromPush(id: String, type: String): Button {
        val store = storeFromPush(id, type)
        // The detail is built from the intent the store actually started, so its extras are the
        // ones the push route produced.
        val detail = Robolectric.buildActivity(ThemeDetailsActivity::class.java,
            startedBy(store, DynamicThemesActivity.DETAIL_ACTIVITY)).setup().get()
        val action = detail.findViewById<Button>(R.id.dy_detail_action)
        // The action button turns visible once the detail has loaded its item.
        pumpUntil { action.visibility == View.VISIBLE }
        return action
    }

    /** The store as a push message on an item opens it. */
    private fun storeFromPush(id: String, type: String): ThemesActivity =
        Robolectric.buildActivity(ThemesActivity::class.java, Intent(ctx, ThemesActivity::class.java)
            .putExtra("ID", id).putExtra("TYPE", type).putExtra("FROM", "PROMO_NOTIFICATION")).setup().get()

    /** The next screen named cls that activity started, past the permission request the store makes first. */
    private fun startedBy(activity: Activity, cls: String): Intent {
        var found: Intent? = null
        pumpUntil {
            // Drains started activities in order until one names cls; earlier ones, such as the
            // permission request, are consumed and dropped.
            found = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == cls }
            found != null
        }
        return found!!
    }

    /** The lock screen's reload, sent once the icon pack is applied (as after ApplyThemeActivity). */
    private fun reloadSent() = shadowOf(ctx as Application).broadcastIntents.any { it.action == ActionConsts.ACTION_RELOAD_LOCK }

    /** Taps the detail's Download and waits for its answer. */
    private fun download(action: Button) {
        action.performClick()
        // The button is expected to be disabled while the download runs; if it never is, this
        // returns at once.
        pumpUntil { action.isEnabled }
    }

    private fun findAurora(repo: DyThemeRepository): DyThemeEntity = await {
        // initDy must finish before the masters and search calls; single() fails unless exactly
        // one theme on page 1 matches aurora.
        ApiService.initDy(ctx).join()
        repo.loadMasters(ctx) { }
        repo.searchItems(ctx, "aurora", 1).first.single()
    }

    private fun loadFirstPage(repo: DyThemeRepository): List<Pair<List<DyThemeEntity>, Boolean>> = await {
        val pages = mutableListOf<Pair<List<DyThemeEntity>, Boolean>>()
        repo.loadMasters(ctx) { }
        // Every callback is kept as a pair of its items and its flag, so tests can also check how
        // many callbacks came.
        repo.loadItems(ctx) { items, drop -> pages.add(items to drop) }
        pages
    }

    @Test
    fun listsAPageFromTheServerAndTheStoredThemesOffline() {
        val online = loadFirstPage(DyThemeRepository(ctx))
        // With two per page, the first page holds two themes in server order, flagged false.
        assertEquals(listOf("Midnight", "Sunrise"), online.first().first.map { it.name })
        assertEquals(false, online.first().second)

        setOnline(false)
        val offline = loadFirstPage(DyThemeRepository(ctx))
        // Offline gives a single callback flagged true with the stored themes; their order is not
        // checked.
        assertEquals(true, offline.single().second)
        assertEquals(setOf("Midnight", "Sunrise"), offline.single().first.map { it.name }.toSet())
    }

    @Test
    fun searchByTextAndFilterByTagReturnTheMatchingThemes() {
        val repo = DyThemeRepository(ctx)
        await { ApiService.initDy(ctx).join() }
        val vm = SearchViewModel(repo)
        vm.init(ctx, com.welrovan.smart.android.beta.dytheme.db.TagType.Theme) { }
        // Tags must be loaded and loading finished before one can be picked.
        pumpUntil { vm.tags.value?.isNotEmpty() == true && vm.loadingState.value == false }
        val dark = vm.tags.value!!.first { it.name == "dark" }

        vm.updateByTag(ctx, dark) { }
        pumpUntil { vm.items.value != null && vm.loadingState.value == false }
        // The dark tag matches two of the three sample themes, compared as a set because order is
        // not checked.
        assertEquals(setOf("Aurora", "Midnight"), vm.items.value!!.map { it.name }.toSet())

        vm.searchAny(ctx, "sunr")
        // A partial word is enough: sunr finds Sunrise alone.
        pumpUntil { vm.items.value?.map { it.name } == listOf("Sunrise") }
        assertEquals(listOf("Sunrise"), vm.items.value!!.map { it.name })
    }

    @Test
    fun aCreatorsThemesPageOnByThatCreator() {
        server.stop()
        server = ThemeServer(folder.root, 1) // one theme a page: Lumen's two take two pages
        ApiService.setServerUrl(ctx, server.start(0))
        await { ApiService.initDy(ctx).join() }
        val vm = SearchViewModel(DyThemeRepository(ctx))
        vm.updateByCreator(ctx, "Lumen") { }
        pumpUntil { vm.items.value != null && vm.loadingState.value == false }

        vm.loadMore(ctx)
        pumpUntil { vm.items.value!!.size == 2 && vm.loadingState.value == false }
        // Midnight comes from the first page and Aurora from the page loadMore fetched, appended
        // in that order.
        assertEquals(listOf("Midnight", "Aurora"), vm.items.value!!.map { it.name })
    }

    @Test
    fun aDownloadTheServerCannotServeEndsAsFailed() {
        val repo = DyThemeRepository(ctx)
        val aurora = findAurora(repo)
        // Removing the theme's files on the server after it was listed leaves the download nothing
        // to fetch.
        File(folder.root, "themes/Aurora").deleteRecursively()
        var done: Boolean? = null
        repo.download(ctx, aurora, true, { }, { ok, _ -> done = ok })
        pumpUntil { done != null }
        // The completion callback reports false rather than never being called.
        assertEquals(false, done)
    }

    @Test
    fun aThemeDownloadsUnpacksAndApplies() {
        val repo = DyThemeRepository(ctx)
        val aurora = findAurora(repo)
        var done: Pair<Boolean, File?>? = null
        val progress = mutableListOf<Int>()
        repo.download(ctx, aurora, true, { progress.add(it) }, { ok, file -> done = ok to file })
        pumpUntil { done != null }

        assertEquals(true, done!!.first)
        assertTrue(File(done!!.second, "theme.json").exists())
        assertTrue(File(done!!.second, "preview/screen1.jpg").exists())
        // Progress ends at 100 on a successful download.
        assertEquals(100, progress.last())
        // Applying sets the icon pack and sends the lock screen's reload broadcast, which is
        // awaited next.
        assertTrue(DyThemeDetailActivity.applyTheme(ctx, aurora))
        pumpUntil { reloadSent() }
        assertEquals("Aurora", DyLocalPrefRepository.getIconPack(ctx))
        assertEquals("theme", DyLocalPrefRepository.getIconPackType(ctx))

        // the lock screen now shows the theme's wallpaper.jpg (the default pack has no wallpaper of its own)
        val wallpaper = ThemeSettings.get(ctx).getLockPack().loadBitmap("wallpaper")
        assertNotNull(wallpaper)
        assertEquals(360 to 640, wallpaper.width to wallpaper.height)
    }

    /** Consent given and the ad SDKs started, as the store's consent step leaves them. */
    private fun adsReady() {
        ConsentHelper.consentGranted = true
        SharedValues.consentGranted = true
        SharedValues.adMobLoaded = true
        SharedValues::class.java.getDeclaredField("appLaunchTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 10_000) // ads wait 5 s after launch
    }

    /** With consent given, the store asks for its banner and its app-open ad as it opens. */
    @Test
    fun theStoreAsksForItsBannerAndOpenAd() {
        adsReady()
        // skipCount is private and static, so it is read by reflection; opening the store is
        // expected to raise it by one.
        val openAdAsks = AppOpenManager::class.java.getDeclaredField("skipCount").apply { isAccessible = true }
        val before = openAdAsks.getInt(null)

        // Built up to postCreate without resume, so both ad requests have to come from these
        // steps.
        val store = Robolectric.buildActivity(ThemesActivity::class.java).create().start().postCreate(null).get()

        // The banner is the first child of ad_parent.
        assertTrue(store.findViewById<FrameLayout>(R.id.ad_parent).getChildAt(0) is AdView)
        assertEquals(before + 1, openAdAsks.getInt(null))
    }

    @Test
    @Config(shadows = [WallpaperManagerTestShadow::class])
    fun applyFromTheDetailReachesHomesBlurredBackgroundAndTheLockScreen() {
        await { ApiService.initDy(ctx).join() }
        CoreTestSupport.setOnboardingDone(ctx)
        // Home is started before the theme is applied, so its background can be seen changing.
        val home = CoreTestSupport.startHome(ctx) as NexusLauncherActivity
        assertTrue(home.background!!.background !is BitmapDrawable) // no blurred wallpaper yet
        val action = openFromPush("theme-Aurora", "Theme")
        download(action)
        // After the download, the same button applies the theme.
        action.performClick()
        // Waits for both the reload broadcast and a BitmapDrawable behind home.
        pumpUntil { reloadSent() && home.background!!.background is BitmapDrawable }

        assertEquals("Applied", action.text.toString())
        assertTrue(home.background!!.background is BitmapDrawable)
        assertTrue(reloadSent())
    }

    @Test
    @Config(qualifiers = "h320dp") // a page of two themes fills the screen
    fun theListKeepsItsCatalogueAfterPagingEnded() {
        val store = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.dy_theme_list)
        val repo = DyThemeRepository.get(store)
        // The first page of two themes, with loading done, before any scroll.
        pumpUntil { list.adapter!!.itemCount == 2 && !repo.isLoading() }
        // to the bottom: the last page (paging ends), then once more
        repeat(2) { list.scrollBy(0, 2000); pumpUntil { !repo.isLoading() } }

        // All three sample themes stay listed after a scroll past the end of paging.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(View.GONE, store.findViewById<View>(R.id.dy_empty).visibility)
    }

    @Test
    fun aWallpaperFromAPushShowsItsSizeAndDownloadsFromTheStoredStorageUrl() {
        await { ApiService.initDy(ctx).join() }
        val action = openFromPush("wallpaper-Ocean", "Wallpaper")
        val size = (action.rootView.findViewById<TextView>(R.id.dy_detail_size)).text.toString()

        // The size label ends in KB; its number is not checked.
        assertTrue(size, size.endsWith(" KB"))
        download(action)
        assertEquals("Apply", action.text.toString())
        // A downloaded wallpaper lands under the app's wallpaper directory as Name/wallpaper.jpg.
        assertTrue(File(ctx.getAppDir("wallpaper"), "Ocean/wallpaper.jpg").isFile)
    }

    @Test
    fun aWallpaperWhoseFileIsGoneSaysSoAndIsOfferedForDownload() {
        await { ApiService.initDy(ctx).join() }
        val action = openFromPush("wallpaper-Ocean", "Wallpaper")
        download(action)
        // Only the file is deleted; its folder stays.
        File(ctx.getAppDir("wallpaper"), "Ocean/wallpaper.jpg").delete()

        action.performClick()
        // Applying with the file gone leaves the button asking for a retry.
        assertEquals("Could not apply, tap to retry", action.text.toString())
        // opened again, its folder alone no longer counts as downloaded
        assertEquals("Download", openFromPush("wallpaper-Ocean", "Wallpaper").text.toString())
    }

    /** Makes Sunrise a pro theme, opens the store and its search. */
    private fun searchProSunrise(): Pair<ThemesActivity, Intent> {
        val info = File(folder.root, "themes/Sunrise/theme.json")
        // Plain text replace: the flag flips only when theme.json holds exactly "pro":false with
        // no spaces.
        info.writeText(info.readText().replace("\"pro\":false", "\"pro\":true"))
        adsReady()
        val store = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        // The list must show its first page before search is opened.
        pumpUntil { store.findViewById<RecyclerView>(R.id.dy_theme_list).adapter!!.itemCount == 2 }
        store.findViewById<View>(R.id.dy_search).performClick()
        return store to startedBy(store, DynamicThemesActivity.SEARCH_ACTIVITY)
    }

    /** The search hands the locked theme back to the list, whose gate asks to watch a rewarded video first. */
    private fun assertTheListGatesSunrise(store: ThemesActivity, asked: Intent, search: Activity) {
        pumpUntil { search.isFinishing }
        assertTrue(search.isFinishing)
        // The search's result is handed to the store with the very intent the store started, so
        // the request code matches.
        shadowOf(store).receiveResult(asked, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertTheGateAsks(store)
    }

    /** startWatch's offer is showing and no detail was opened. */
    private fun assertTheGateAsks(store: Activity) {
        // The gate's dialog is recognised by its view_click view.
        pumpUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.view_click) != null }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.view_click))
        // Drains every started activity; none may be the detail screen.
        assertTrue(generateSequence { shadowOf(store).nextStartedActivity }
            .none { it.component?.className == DynamicThemesActivity.DETAIL_ACTIVITY })
    }

    @Test
    fun aProThemeFoundBySearchGoesThroughTheListsGate() {
        val (store, asked) = searchProSunrise()
        val search = Robolectric.buildActivity(SearchThemeActivity::class.java, asked).setup().get()
        val input = search.findViewById<EditText>(R.id.dy_search_input)
        input.setText("sunr")
        // The search action key runs the query without a button tap.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.dy_search_results)
        // A single result row is expected for sunr.
        pumpUntil { results.childCount == 1 }

        results.getChildAt(0).performClick()
        assertTheListGatesSunrise(store, asked, search)
    }

    @Test
    fun aProThemePickedFromTheSuggestionsGoesThroughTheListsGate() {
        val (store, asked) = searchProSunrise()
        val search = Robolectric.buildActivity(SearchThemeActivity::class.java, asked).setup().get()
        search.findViewById<EditText>(R.id.dy_search_input).setText("sunr")
        val suggestions = search.findViewById<ListView>(R.id.dy_search_suggestions)
        pumpUntil { suggestions.visibility == View.VISIBLE }
        // first throws if no suggestion contains sunrise, ignoring case.
        val at = (0 until suggestions.count).first { suggestions.getItemAtPosition(it).toString().contains("sunrise", true) }

        shadowOf(suggestions).performItemClick(at)
        assertTheListGatesSunrise(store, asked, search)
    }

    @Test
    fun aProThemeFromAPushGoesThroughTheListsGate() {
        val info = File(folder.root, "themes/Aurora/theme.json")
        info.writeText(info.readText().replace("\"pro\":false", "\"pro\":true"))
        adsReady()
        // Opened from a push on the pro theme, the store shows the gate without going through
        // search.
        assertTheGateAsks(storeFromPush("theme-Aurora", "Theme"))
    }
}
