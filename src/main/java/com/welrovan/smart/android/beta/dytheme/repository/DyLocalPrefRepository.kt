/*
 * Answers questions about locally stored theme, wallpaper, icon pack and font content by checking
 * for files under per-kind folders returned by getAppDir. It also records viewed, liked and
 * wishlisted flags in three private SharedPreferences files. The suspend functions run their file
 * checks on Dispatchers.IO, while the plain functions run on whatever thread calls them. Every
 * preference key is the TagType name, then "_id_", then the numeric id, so the same id can carry a
 * separate flag for each type.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import com.welrovan.smart.android.beta.settings.LockSetting

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object DyLocalPrefRepository {
    /**
     * Returns null rather than false when iconPack is null, unlike isDownloadedWallpaper and
     * isDownloadedIconPack, which fall back to false. A theme counts as downloaded as soon as its
     * folder exists, whatever the folder holds.
     */
    suspend fun isDownloadedTheme(context: Context, iconPack: String?): Boolean? =
        withContext(Dispatchers.IO) {
            iconPack?.let { isDownloadedThemeMain(context, it) }
        }


    fun isDownloadedThemeMain(
        context: Context,
        iconPack: String
    ): Boolean = File(
        context.getAppDir("theme"), iconPack
    ).exists()

    suspend fun getDownloadedThemeWallpaper(
        context: Context,
        iconPack: String?
    ): File? = withContext(Dispatchers.IO) {
        // Returns the file only when wallpaper.jpg is present inside the theme folder; a null pack
        // and a missing image both give null.
        iconPack?.let { File(File(context.getAppDir("theme"), it), "wallpaper.jpg") }
            ?.takeIf { it.exists() }
    }

    suspend fun getDownloadedThemeWallpaperThumb(
        context: Context,
        iconPack: String?
    ): File? = withContext(Dispatchers.IO) {
        // The thumbnail is checked on its own, so it can be found while the full wallpaper is
        // missing, or the other way round.
        iconPack?.let { File(File(context.getAppDir("theme"), it), "wallpaper_thumb.jpg") }
            ?.takeIf { it.exists() }
    }

    suspend fun isDownloadedWallpaper(
        context: Context,
        name: String?
    ) = withContext(Dispatchers.IO) {
        name?.let { isDownloadedWallpaperMain(context, it) } ?: false
    }

    /**
     * A wallpaper counts as downloaded only when its folder holds wallpaper.jpg, not merely when
     * the folder exists as it does for themes.
     */
    fun isDownloadedWallpaperMain(
        context: Context,
        name: String
    ): Boolean = File(
        File(context.getAppDir("wallpaper"), name),
        "wallpaper.jpg"
    ).exists()

    suspend fun isDownloadedIconPack(
        context: Context,
        iconPack: String?
    ) = withContext(Dispatchers.IO) {
        iconPack?.let { File(context.getAppDir("iconPack"), it).exists() } ?: false
    }

    /**
     * Collects the absolute paths of every preview entry whose name starts with "screen".
     * listFiles gives no guaranteed order, and it returns null when the preview folder is missing,
     * which leaves the list empty.
     */
    fun loadPreviewThemeScreens(context: Context, theme: String): List<String> {
        val screens = mutableListOf<String>()
        val themeDir = File(context.getAppDir("theme"), theme)
        if (themeDir.exists() && themeDir.isDirectory) {
            val previewDir = File(themeDir, "preview")
            previewDir.listFiles()?.forEach {
                if (it.name.startsWith("screen")) {
                    screens.add(it.absolutePath)
                }
            }
        }
        return screens
    }

    /**
     * Does the same scan as loadPreviewThemeScreens and gives identical results.
     */
    fun loadPreviewThemeScreensIO(context: Context, theme: String): List<String> {
        val screens = mutableListOf<String>()
        val themeDir = File(context.getAppDir("theme"), theme)
        if (themeDir.exists() && themeDir.isDirectory) {
            val previewDir = File(themeDir, "preview")
            previewDir.listFiles()?.forEach {
                if (it.name.startsWith("screen")) {
                    screens.add(it.absolutePath)
                }
            }
        }
        return screens
    }

    /**
     * Reads "version" from theme.json. The fallback is returned when the folder or the file is
     * missing or the JSON fails to parse, but a readable file with no version key gives 1. For
     * example, {"name":"a"} yields 1 even when fallback is 5.
     */
    fun loadThemeVersion(context: Context, theme: String, fallback: Int): Int {
        val themeDir = File(context.getAppDir("theme"), theme)
        if (themeDir.exists() && themeDir.isDirectory) {
            try {
                val infoFile = File(themeDir, "theme.json")
                if (infoFile.exists()) {
                    val json = JSONObject(infoFile.readText())
                    return json.optInt("version", 1)
                }
            } catch (e: Exception) {
            }

        }
        return fallback
    }

    fun getIconPack(context: Context): String? {
        // init runs before every get, so these reads do not depend on the settings having been set
        // up elsewhere.
        LockSetting.init(context)
        return LockSetting.get().iconPack
    }

    fun getIconPackType(context: Context): String? {
        LockSetting.init(context)
        return LockSetting.get().iconPackType
    }

    fun getThemePreviewDlCover(
        context: Context,
        theme: String
    ): File? {
        val themeDir = File(context.getAppDir("theme"), theme)
        if (themeDir.exists() && themeDir.isDirectory) {
            val previewDir = File(themeDir, "preview")
            // Only default_cover.webp in the preview folder is looked for; a cover in any other
            // format returns null.
            val file = File(previewDir, "default_cover.webp")
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    fun loadPreviewIconPackScreens(context: Context, theme: String): List<String> {
        val screens = mutableListOf<String>()
        val themeDir = File(context.getAppDir("iconPack"), theme)
        if (themeDir.exists() && themeDir.isDirectory) {
            val previewDir = File(themeDir, "preview")
            previewDir.listFiles()?.forEach {
                if (it.name.startsWith("screen")) {
                    screens.add(it.absolutePath)
                }
            }
        }
        return screens
    }

    fun getDownloadedWallpaperFileIO(context: Context, name: String): File? {
        // The lookup creates the wallpaper directory as a side effect, so the directory stays in
        // place even when the wallpaper is not found.
        val wallpaperDir = context.getAppDir("wallpaper")?.apply { mkdirs() }
        val itemDir = File(wallpaperDir, name)
        if (itemDir.exists()) {
            val file = File(itemDir, "wallpaper.jpg")
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    suspend fun getDownloadedWallpaperFile(context: Context, name: String): File? =
        withContext(Dispatchers.IO) {
            getDownloadedWallpaperFileIO(context, name)
        }

    suspend fun getAllDownloadedFontFiles(context: Context): List<File> = withContext(Dispatchers.IO) {
        // Returns every entry of the font folder, including subfolders and non-font files; a
        // missing folder gives an empty list.
        context.getAppDir("font")?.listFiles()?.toList() ?: emptyList()
    }

    fun toggleViewed(context: Context, type: TagType, id: Int) {
        // Only ever writes true, so a viewed mark cannot be cleared here; apply queues the write
        // asynchronously.
        val prefs = context.applicationContext.getSharedPreferences("DyViewed", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // For example, TagType.Theme with id 42 is stored under the key Theme_id_42.
        editor.putBoolean("${type.name}_id_$id", true)
        editor.apply()
    }

    fun isLiked(context: Context, type: TagType, id: Int): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("DyLikes", Context.MODE_PRIVATE)
        // Keys that were never written read as false, so an item that was never toggled counts as
        // not liked.
        return prefs.getBoolean("${type.name}_id_$id", false)
    }

    fun toggleLiked(context: Context, type: TagType, id: Int, value: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences("DyLikes", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Stores the given value rather than flipping the current one.
        editor.putBoolean("${type.name}_id_$id", value)
        editor.apply()
    }

    fun isInWishList(context: Context, type: TagType, id: Int): Boolean {
        // Wishlist flags live in their own file, so they do not collide with identical keys in
        // DyLikes.
        val prefs = context.applicationContext.getSharedPreferences("dyWishlists", Context.MODE_PRIVATE)
        return prefs.getBoolean("${type.name}_id_$id", false)
    }

    fun toggleWishList(context: Context, type: TagType, id: Int, value: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences("dyWishlists", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("${type.name}_id_$id", value)
        editor.apply()
    }

}
