/*
 * Keeps a saved copy of the static system wallpaper and a blurred version of it, then tells the
 * home screen to reload them. A task starts either with a caller's bitmap or empty, and in the
 * empty case execute loads the wallpaper itself, scaled to the screen. On the IO dispatcher the
 * bitmap is written to a temp path and renamed into place, then blurred to a second temp path and
 * renamed. Only when that second rename succeeds does a main-thread step broadcast the change. The
 * shared ImageUtils.isWallpaperBlurInProgress flag is set when execute starts and cleared on
 * failure or in the broadcast step.
 */
package com.welrovan.smart.android.beta.theme.blur

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build
import android.util.Log
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.welrovan.smart.android.beta.common.ScreenMetricsCompat

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Instances come only from the companion functions. Only a weak reference to the application
 * context is kept, so every use goes through context.get() and may see null.
 */
class BlurImageTask private constructor(context: Context) {
    private var mBitmap: Bitmap? = null
    val context = WeakReference(context.applicationContext)

    private constructor(context: Context, bitmap: Bitmap) : this(context) {
        mBitmap = bitmap
    }

    fun execute() {
        // The flag is set before the work starts and cleared when there is no bitmap or the work
        // fails; on success it stays set while applyBlurredWallpaper runs.
        ImageUtils.isWallpaperBlurInProgress = true
        GlobalScope.launch(Dispatchers.IO) {
            // The try block's value is its last if/else: true only when blurBitmap succeeds and
            // the blur file is renamed. A failed wallpaper save does not stop the blur step.
            val success = try {
                if (mBitmap == null) {
                    mBitmap = loadWallpaper()
                } else {
                    // A recycled bitmap can be neither saved nor blurred, so the task falls back
                    // to reading the current wallpaper.
                    if (mBitmap?.isRecycled == true) {
                        mBitmap = loadWallpaper()
                    }
                }
                // With no usable bitmap there is nothing to blur, so the flag is cleared here.
                if (mBitmap == null || mBitmap?.isRecycled == true) {
                    ImageUtils.isWallpaperBlurInProgress = false
                    return@launch
                }

                ImageUtils.removeWallpaperFilePath(context.get())
                ImageUtils.removeBlurFilePath(context.get())

                val tempWallpaperPath = ImageUtils.getTempWallpaperFilePath(context.get())
                val dest = File(tempWallpaperPath)
                if (dest.exists()) {
                    dest.delete()
                }
                // The wallpaper path is reached only by rename after saveBitmap returns true, so a
                // failed save is never moved into it.
                if (ImageUtils.saveBitmap(mBitmap, dest)) {
                    renameWallpaperFile()
                }

                val blurImageTempPath = ImageUtils.getTempBlurFilepath(context.get())
                if (ImageUtils.blurBitmap(context.get(), mBitmap, blurImageTempPath)) {
                    // If blurBitmap reported success with a null path, the !! throws and the catch
                    // below turns the result into false.
                    renameBlurFile(blurImageTempPath!!)
                } else false

            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            //Update wallpaper on home
            if (success) {
                // This child coroutine runs on the main thread, so the broadcast is sent from
                // there.
                launch(Dispatchers.Main) {
                    applyBlurredWallpaper()
                }
            } else {
                ImageUtils.isWallpaperBlurInProgress = false
            }
        }
    }

    /**
     * The cached files are in place: clears the in-progress flag and tells the home screen, which
     * listens through LocalBroadcastManager, to reload its blurred backgrounds.
     */
    private fun applyBlurredWallpaper() {
        ImageUtils.isWallpaperBlurInProgress = false
        val context = context.get() ?: return
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED")
        )
    }

    /**
     * Returns null on Android 13 and later, when the context is gone, when storage read permission
     * is missing on M and later, or when a live wallpaper is set. Otherwise the static wallpaper
     * is scaled and centre-cropped to the screen size. For example, a 1440x1440 image on a
     * 1080x2400 screen is scaled to cover 1080x2400 and its sides are trimmed.
     */
    fun loadWallpaper(): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return null
        }
        val context = context.get() ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screenSize = ScreenMetricsCompat.getScreenSize(wm)
        val wallpaperManager = WallpaperManager.getInstance(context)
        val wallpaperInfo = wallpaperManager.wallpaperInfo
        val userDrawable: Drawable?
        if (wallpaperInfo != null) {
            return null
        } else {
            userDrawable = wallpaperManager.drawable
        }

        val bitmap = drawableToBitmap(userDrawable)
        return ThumbnailUtils.extractThumbnail(bitmap, screenSize.x, screenSize.y)
    }

    /**
     * Its result is the success value of execute. It is false when renameTo fails or when building
     * the final path throws.
     */
    private fun renameBlurFile(blurImageTempPath: String): Boolean {
        try {
            val dest = File(blurImageTempPath)
            val newDest = File(ImageUtils.getBlurFilePath(context.get()))
            Log.d("BlurImageTask", "renameBlurFile:${newDest.path}")
            return dest.renameTo(newDest)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * The rename result is ignored, so a failed wallpaper rename does not change the task's
     * success.
     */
    private fun renameWallpaperFile() {
        try {
            val dest = File(ImageUtils.getTempWallpaperFilePath(context.get()))
            val newDest = File(ImageUtils.getWallpaperFilePath(context.get()))
            dest.renameTo(newDest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Returns null for a missing drawable or a non-positive intrinsic size, as color drawables
         * report. A BitmapDrawable gives back its own bitmap. Any other drawable is drawn onto a
         * new ARGB_8888 bitmap at its intrinsic size, which takes 4 bytes per pixel; a 1080x1920
         * drawable needs about 8.3 MB.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                return null
            }

            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }

            return try {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            } catch (e: Exception) {
                null
            }
        }


        @JvmStatic
        fun fetchAndUpdateWallpaper(context: Context) {
            // Does nothing on Android 13 and later, where loadWallpaper would return null in any
            // case.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                BlurImageTask(context).execute()
        }

        @JvmStatic
        fun getCurrentWallpaper(context: Context): Bitmap? {
            val wallpaperPath = File(ImageUtils.getWallpaperFilePath(context))
            if (wallpaperPath.exists()) {
                try {
                    return BitmapFactory.decodeFile(wallpaperPath.absolutePath)
                } catch (e: Exception) {

                }
            }
            return null
        }

        @JvmStatic
        fun updateWallpaper(context: Context, bitmap: Bitmap) {
            // Runs on every SDK level with the caller's bitmap. loadWallpaper is used only if that
            // bitmap has been recycled.
            BlurImageTask(context, bitmap).execute()
        }
    }
}
