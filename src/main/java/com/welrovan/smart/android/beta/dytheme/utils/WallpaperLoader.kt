package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context

import com.welrovan.smart.android.beta.theme.api.AppExecutors

import java.io.File

/**
 * Finds the wallpapers that came with downloaded themes (theme/<name>/wallpaper.jpg) and the
 * downloaded wallpapers (wallpaper/<name>/wallpaper.jpg).
 */
object WallpaperLoader {

    fun interface OnWallpapersLoaded {
        fun onLoaded(list: List<WallpaperResource>)
    }

    /**
     * Scans on the IO thread and hands the list over on the main thread.
     */
    fun loadDownloadsThemesInForeground(context: Context, callback: OnWallpapersLoaded) {
        val appContext = context.applicationContext
        AppExecutors.executeOnIoThread(Runnable {
            val list = scan(appContext.getAppDir("theme")) + scan(appContext.getAppDir("wallpaper"))
            AppExecutors.executeOnMainThread(Runnable { callback.onLoaded(list) })
        })
    }

    private fun scan(dir: File?): List<WallpaperResource> {
        val entries = dir?.listFiles() ?: return emptyList()
        return entries.filter { it.isDirectory }
            .sortedBy { it.name }
            .mapNotNull { entry ->
                val file = File(entry, "wallpaper.jpg")
                if (!file.exists()) return@mapNotNull null
                val thumb = File(entry, "wallpaper_thumb.jpg").takeIf { it.exists() } ?: file
                WallpaperResource(entry.name, entry.name, thumb.absolutePath, file)
            }
    }
}
