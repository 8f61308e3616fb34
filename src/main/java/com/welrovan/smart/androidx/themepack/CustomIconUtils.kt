package com.welrovan.smart.androidx.themepack

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import androidx.core.graphics.ColorUtils

import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.android.beta.utils.Tool

/**
 * The icon pack in use (kept in LockSetting as package + type) and what follows from it:
 * applying it, whether the onboarding may offer a wallpaper, and the lock-screen colour taken
 * from a new wallpaper.
 */
object CustomIconUtils {

    /**
     * Only when the system lets this app set a wallpaper is the wallpaper step offered.
     */
    @JvmStatic
    fun isWallpaperAllowed(context: Context): Boolean {
        val wm = WallpaperManager.getInstance(context)
        return wm.isWallpaperSupported && wm.isSetWallpaperAllowed
    }

    /**
     * Chooses the pack to apply next; a null or empty pack means the app's own icons.
     */
    @JvmStatic
    fun setCurrentPack(context: Context, pack: String?, type: String) {
        LockSetting.init(context.applicationContext)
        val name = if (pack.isNullOrEmpty()) context.packageName else pack
        LockSetting.get().setIconPack(name, type)
    }

    /**
     * Applies the chosen pack on the calling thread, then calls onApplied. A "package" pack
     * that is no longer installed falls back to the app's own icons.
     */
    @JvmStatic
    fun applyIconPack(context: Context, onApplied: () -> Unit) {
        LockSetting.init(context.applicationContext)
        val setting = LockSetting.get()
        var pack = setting.iconPack
        var type = setting.iconPackType
        if (type == "package" && pack != context.packageName && !isInstalled(context, pack)) {
            pack = context.packageName
            type = "package"
            setting.setIconPack(pack, type)
        }
        // Installed theme packages are hidden from the app list, so that list is refreshed too.
        ThemeUtils.get().update(context)
        onApplied()
    }

    /**
     * applyIconPack on the IO thread; onApplied runs there as well.
     */
    @JvmStatic
    fun applyIconPackAsync(context: Context, onApplied: () -> Unit) {
        val appContext = context.applicationContext
        AppExecutors.executeOnIoThread(Runnable { applyIconPack(appContext, onApplied) })
    }

    /**
     * The lock screen's notification background follows the wallpaper: its average colour,
     * darkened and made translucent so white text stays readable.
     */
    @JvmStatic
    fun setLockColor(bitmap: Bitmap) {
        val setting = LockSetting.get() ?: return
        if (bitmap.isRecycled) return
        val sample = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
        val average = sample.getPixel(0, 0)
        val dark = ColorUtils.blendARGB(average, Color.BLACK, 0.5f)
        setting.setNotificationBackgroundColor(ColorUtils.setAlphaComponent(dark, 0xCC))
    }

    private fun isInstalled(context: Context, pack: String?): Boolean =
        !pack.isNullOrEmpty() && Tool.isPackageInstalled(context, pack)
}
