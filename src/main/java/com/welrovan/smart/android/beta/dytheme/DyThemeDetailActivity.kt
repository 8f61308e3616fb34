/*
 * Loads one theme or wallpaper in a lifecycle coroutine, picking the repository by the type extra.
 * The item is fetched off the main thread, then its text and preview are bound, the view is
 * recorded, and size and button state are filled in. The button downloads with live progress and,
 * once done, turns into apply. Applying goes through companion functions that also work without
 * this screen. At most one of theme and wallpaper is set, by the branch that loaded, and download
 * and apply act on whichever it is.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.repository.loadRelatedByTag
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.beta.screenlock.locker.ActionConsts
import com.welrovan.smart.android.beta.theme.blur.ImageUtils
import com.welrovan.smart.androidx.themepack.BaseThemeHelper
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * One store item (extras "uuid" and "type"): its preview, size, related themes, and a button that
 * downloads it (progress shown) and then applies it.
 */
open class DyThemeDetailActivity : AppCompatActivity() {

    /**
     * With this flag only the first contentLoaded call loads. A subclass that calls it again after
     * its splash gets no second load.
     */
    private var contentStarted = false
    private var theme: DyThemeEntity? = null
    private var wallpaper: DyWallpaperEntity? = null

    private lateinit var preview: ImageView
    private lateinit var name: TextView
    private lateinit var creator: TextView
    private lateinit var size: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button
    private lateinit var related: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_theme_detail)
        preview = findViewById(R.id.dy_detail_preview)
        name = findViewById(R.id.dy_detail_name)
        creator = findViewById(R.id.dy_detail_creator)
        size = findViewById(R.id.dy_detail_size)
        progress = findViewById(R.id.dy_detail_progress)
        action = findViewById(R.id.dy_detail_action)
        related = findViewById(R.id.dy_detail_related)
        // contentLoaded follows at once, so a subclass that waits for its splash has to override
        // contentLoaded to hold this first call back.
        showSplash()
        contentLoaded()
    }

    /** Subclasses may hold the content back behind an open ad and call contentLoaded afterwards. */
    open fun showSplash() {}

    /** Loads and shows the item; later calls do nothing. */
    open fun contentLoaded() {
        if (contentStarted) return
        contentStarted = true
        // Takes the alternate "ID" and "TYPE" extras as well. Without any key nothing loads and
        // the screen stays unbound.
        val key = intent.getStringExtra(DynamicThemesActivity.EXTRA_UUID) ?: intent.getStringExtra("ID") ?: return
        val type = intent.getStringExtra(DynamicThemesActivity.EXTRA_TYPE) ?: intent.getStringExtra("TYPE")
        lifecycleScope.launch {
            try {
                // Any other type, null included, takes the theme branch.
                if (type == TagType.Wallpaper.name) {
                    val repo = DyWallpaperRepository.get(this@DyThemeDetailActivity)
                    repo.loadMasters(applicationContext) { }
                    val item = withContext(Dispatchers.IO) { repo.getItem(applicationContext, key, "detail") }
                    wallpaper = item
                    bind(item.name, item.creator, item.thumb)
                    DyLocalPrefRepository.toggleViewed(applicationContext, TagType.Wallpaper, item.id)
                    size.text = repo.getDownloadSize(applicationContext, item)
                    updateAction(DyLocalPrefRepository.isDownloadedWallpaper(applicationContext, item.name))
                } else {
                    val repo = DyThemeRepository.get(this@DyThemeDetailActivity)
                    val item = withContext(Dispatchers.IO) { repo.getItem(applicationContext, key, "detail") }
                    theme = item
                    // The preview prefers the first screenshot and uses the thumb when there is
                    // none.
                    bind(item.name, item.creator, item.screens.firstOrNull() ?: item.thumb)
                    DyLocalPrefRepository.toggleViewed(applicationContext, TagType.Theme, item.id)
                    size.text = repo.getDownloadSize(applicationContext, item)
                    updateAction(DyLocalPrefRepository.isDownloadedThemeMain(applicationContext, item.name))
                    showRelated(repo, item)
                }
            } catch (e: Exception) {
                name.setText(R.string.dy_not_found)
                action.visibility = View.GONE
            }
        }
    }

    private fun bind(title: String, by: String, image: String) {
        name.text = title
        creator.text = by
        val url = image.toValidBaseFileUrl()
        if (url.isNotEmpty()) Glide.with(this).load(url).into(preview)
    }

    private suspend fun showRelated(repo: DyThemeRepository, item: DyThemeEntity) {
        // tagIds is a comma list, and the first non-empty entry decides, e.g. ",12,7" gives 12. A
        // non-number, an unknown tag or no entries ends here without related rows.
        val tagId = item.tagIds.split(",").firstOrNull { it.isNotEmpty() }?.toIntOrNull() ?: return
        val tag = repo.getTags(applicationContext).firstOrNull { it.id == tagId } ?: return
        val list = try {
            // Asks for page 1 of that tag with nothing excluded, and takes the list from the
            // result's first component. A failed load just gives no rows.
            withContext(Dispatchers.IO) { repo.loadRelatedByTag(tag, emptyList(), applicationContext, 1).first }
        } catch (e: Exception) {
            emptyList()
        }
        related.removeAllViews()
        // The shown theme is dropped by id. Each chip opens another screen of this same class
        // (javaClass), so a subclass keeps its own behaviour.
        list.filter { it.id != item.id }.forEach { other ->
            val row = layoutInflater.inflate(R.layout.dy_tag_chip, related, false) as TextView
            row.text = other.name
            row.setOnClickListener {
                startActivity(Intent(this, javaClass).putExtra(DynamicThemesActivity.EXTRA_UUID, other.uuid)
                    .putExtra(DynamicThemesActivity.EXTRA_TYPE, TagType.Theme.name))
            }
            related.addView(row)
        }
    }

    private fun updateAction(downloaded: Boolean) {
        action.visibility = View.VISIBLE
        action.setText(if (downloaded) R.string.dy_apply else R.string.dy_download)
        // The lambda captures downloaded, so the state only changes through a new updateAction
        // call, which a successful download makes.
        action.setOnClickListener { if (downloaded) apply() else download() }
    }

    private fun download() {
        // Disabled so a second tap cannot start another download. It is enabled again when the
        // download ends, whatever the outcome.
        action.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.progress = 0
        val onProgress: (Int) -> Unit = { progress.progress = it }
        // On failure the text changes but the download listener stays, so the next tap retries.
        val onDone: (Boolean, File?) -> Unit = { ok, _ ->
            action.isEnabled = true
            progress.visibility = View.GONE
            if (ok) updateAction(true) else action.setText(R.string.dy_download_failed)
        }
        // After a load only one of the two is set, so only one download starts.
        theme?.let { DyThemeRepository.get(this).download(applicationContext, it, true, onProgress, onDone) }
        wallpaper?.let { DyWallpaperRepository.get(this).download(applicationContext, it, false, onProgress, onDone) }
    }

    private fun apply() {
        theme?.let { applyTheme(applicationContext, it) }
        // With no wallpaper the expression is null rather than false, so only a wallpaper that
        // failed to apply stops here.
        if (wallpaper?.let { applyWallpaper(applicationContext, it) } == false) {
            action.setText(R.string.dy_apply_failed)
            return
        }
        setResult(RESULT_OK)
        action.setText(R.string.dy_applied)
    }

    companion object {
        /**
         * Makes the downloaded theme the current pack (what ThemeFactory/ThemeSettings hand out),
         * re-applies the icon pack and reloads the lock screen, as ApplyThemeActivity does, and
         * sets its wallpaper, when it has one.
         */
        @JvmStatic
        fun applyTheme(context: Context, item: DyThemeEntity): Boolean {
            // Nothing changes, and false is returned, unless the main theme file is marked
            // downloaded.
            if (!DyLocalPrefRepository.isDownloadedThemeMain(context, item.name)) return false
            CustomIconUtils.setCurrentPack(context, item.name, BaseThemeHelper.TYPE_THEME)
            // Looks for the theme's wallpaper at <theme dir>/<name>/wallpaper.jpg. Without that
            // file the current wallpaper stays.
            val wall = File(File(context.getAppDir(DyRepository.THEME_PATH), item.name), "wallpaper.jpg")
            if (wall.exists()) setSystemWallpaper(context, wall)
            // The lock-screen reload, limited to this package, is sent only once the icon pack has
            // finished applying.
            CustomIconUtils.applyIconPackAsync(context) {
                context.sendBroadcast(Intent(ActionConsts.ACTION_RELOAD_LOCK).setPackage(context.packageName))
            }
            // True means the pack was set. The icon apply and the lock reload may still be
            // running.
            return true
        }

        @JvmStatic
        fun applyWallpaper(context: Context, item: DyWallpaperEntity): Boolean {
            // A null lookup means the wallpaper is not downloaded, and false is returned with
            // nothing set.
            val file = DyLocalPrefRepository.getDownloadedWallpaperFileIO(context, item.name) ?: return false
            return setSystemWallpaper(context, file)
        }

        /**
         * Catches Throwable, not only Exception, so an error while decoding or caching also
         * returns false. In that case setStream may already have set the wallpaper.
         */
        private fun setSystemWallpaper(context: Context, file: File): Boolean = try {
            file.inputStream().use { WallpaperManager.getInstance(context).setStream(it) }
            // as the wallpaper picker: caches it and its blur, then tells home (ACTION_THEME_WALLPAPER_CHANGED)
            ImageUtils.setWallpaperId(context, BitmapFactory.decodeFile(file.path))
            true
        } catch (e: Throwable) {
            // no wallpaper service (or a failing one): the theme is applied without its wallpaper
            false
        }
    }
}
