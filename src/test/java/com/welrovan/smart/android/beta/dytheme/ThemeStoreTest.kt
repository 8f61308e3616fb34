package com.welrovan.smart.android.beta.dytheme

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.vm.SearchViewModel
import com.welrovan.smart.android.beta.settings.ThemeSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.theme.ThemeServer

/** The theme store against the stand-in theme server (3 sample themes, 2 per page). */
@RunWith(RobolectricTestRunner::class)
class ThemeStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: ThemeServer

    @Before
    fun setUp() {
        ThemeServer.layDownSample(folder.root)
        server = ThemeServer(folder.root, 2)
        ApiService.setServerUrl(ctx, server.start(0))
        setOnline(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun setOnline(online: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs block off the main thread while the (paused) main looper is pumped. */
    private fun <R> await(block: suspend () -> R): R {
        var result: Result<R>? = null
        GlobalScope.launch(Dispatchers.IO) { result = runCatching { block() } }
        val end = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    private fun pumpUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun loadFirstPage(repo: DyThemeRepository): List<Pair<List<DyThemeEntity>, Boolean>> = await {
        val pages = mutableListOf<Pair<List<DyThemeEntity>, Boolean>>()
        repo.loadMasters(ctx) { }
        repo.loadItems(ctx) { items, drop -> pages.add(items to drop) }
        pages
    }

    @Test
    fun listsAPageFromTheServerAndTheStoredThemesOffline() {
        val online = loadFirstPage(DyThemeRepository(ctx))
        assertEquals(listOf("Midnight", "Sunrise"), online.first().first.map { it.name })
        assertEquals(false, online.first().second)

        setOnline(false)
        val offline = loadFirstPage(DyThemeRepository(ctx))
        assertEquals(true, offline.single().second)
        assertEquals(setOf("Midnight", "Sunrise"), offline.single().first.map { it.name }.toSet())
    }

    @Test
    fun searchByTextAndFilterByTagReturnTheMatchingThemes() {
        val repo = DyThemeRepository(ctx)
        await { ApiService.initDy(ctx).join() }
        val vm = SearchViewModel(repo)
        vm.init(ctx, com.welrovan.smart.android.beta.dytheme.db.TagType.Theme) { }
        pumpUntil { vm.tags.value?.isNotEmpty() == true && vm.loadingState.value == false }
        val dark = vm.tags.value!!.first { it.name == "dark" }

        vm.updateByTag(ctx, dark) { }
        pumpUntil { vm.items.value != null && vm.loadingState.value == false }
        assertEquals(setOf("Aurora", "Midnight"), vm.items.value!!.map { it.name }.toSet())

        vm.searchAny(ctx, "sunr")
        pumpUntil { vm.items.value?.map { it.name } == listOf("Sunrise") }
        assertEquals(listOf("Sunrise"), vm.items.value!!.map { it.name })
    }

    @Test
    fun aThemeDownloadsUnpacksAndApplies() {
        val repo = DyThemeRepository(ctx)
        val aurora = await {
            ApiService.initDy(ctx).join()
            repo.loadMasters(ctx) { }
            repo.searchItems(ctx, "aurora", 1).first.single()
        }
        var done: Pair<Boolean, File?>? = null
        val progress = mutableListOf<Int>()
        repo.download(ctx, aurora, true, { progress.add(it) }, { ok, file -> done = ok to file })
        pumpUntil { done != null }

        assertEquals(true, done!!.first)
        assertTrue(File(done!!.second, "theme.json").exists())
        assertTrue(File(done!!.second, "preview/screen1.jpg").exists())
        assertEquals(100, progress.last())
        assertTrue(DyThemeDetailActivity.applyTheme(ctx, aurora))
        assertEquals("Aurora", DyLocalPrefRepository.getIconPack(ctx))
        assertEquals("theme", DyLocalPrefRepository.getIconPackType(ctx))

        // the lock screen now shows the theme's wallpaper.jpg (the default pack has no wallpaper of its own)
        val wallpaper = ThemeSettings.get(ctx).getLockPack().loadBitmap("wallpaper")
        assertNotNull(wallpaper)
        assertEquals(360 to 640, wallpaper.width to wallpaper.height)
    }

    /** With consent given, the store asks for its banner and its app-open ad as it opens. */
    @Test
    fun theStoreAsksForItsBannerAndOpenAd() {
        ConsentHelper.consentGranted = true
        SharedValues.consentGranted = true
        SharedValues.adMobLoaded = true
        SharedValues::class.java.getDeclaredField("appLaunchTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 10_000) // ads wait 5 s after launch
        val openAdAsks = AppOpenManager::class.java.getDeclaredField("skipCount").apply { isAccessible = true }
        val before = openAdAsks.getInt(null)

        val store = Robolectric.buildActivity(ThemesActivity::class.java).create().start().postCreate(null).get()

        assertTrue(store.findViewById<FrameLayout>(R.id.ad_parent).getChildAt(0) is AdView)
        assertEquals(before + 1, openAdAsks.getInt(null))
    }
}
