/*
 * Checks the wallpaper screen and the blur task under Robolectric. The first test writes a theme
 * folder holding a red wallpaper.jpg and opens WallpaperActivity. It waits through obSettle for
 * the theme strip, picks the entry, presses set and reads the bitmap back from the
 * WallpaperManager shadow. The second test hands BlurImageTask a recycled bitmap and waits for the
 * in-progress flag to drop.
 */
package com.welrovan.smart.android.beta

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import com.welrovan.smart.android.beta.theme.blur.BlurImageTask
import com.welrovan.smart.android.beta.theme.blur.ImageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WallpaperActivityTest {

    @Test
    fun setsTheChosenThemeWallpaper() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // A downloaded theme "ocean" whose wallpaper is plain red.
        val dir = File(context.getAppDir("theme"), "ocean").apply { mkdirs() }
        // 400 by 800 is not the display size, so a result of display size shows that the image was
        // cropped and scaled.
        val red = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(File(dir, "wallpaper.jpg")).use { red.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val activity = Robolectric.buildActivity(WallpaperActivity::class.java).setup().get()
        val strip = activity.findViewById<ViewGroup>(
            com.welrovan.smart.android.beta.wallpaperpicker.R.id.third_party_dywallpaper_list)
        // The strip fills asynchronously; with one theme folder on disk exactly one entry is
        // expected.
        obSettle { strip.childCount > 0 }
        assertEquals(1, strip.childCount)

        strip.getChildAt(0).performClick()
        activity.findViewById<View>(
            com.welrovan.smart.android.beta.wallpaperpicker.R.id.set_wallpaper_button).performClick()
        obSettle { activity.isFinishing }

        assertTrue(activity.isFinishing)
        // No WallpaperManagerTestShadow is configured here, so Robolectric's own shadow records
        // what was set.
        val set = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(set)
        // The theme's image is centre-cropped to the display before it is set.
        val display = android.graphics.Point()
        // getRealSize includes the system bars; it is the size that the set bitmap is compared
        // against.
        activity.windowManager.defaultDisplay.getRealSize(display)
        assertEquals(display.x, set!!.width)
        assertEquals(display.y, set.height)
    }

    /** A blur with no usable bitmap (recycled, and none to read from the system) ends at once. */
    @Test
    fun aBlurWithNoBitmapEnds() {
        val gone = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { recycle() }
        BlurImageTask.updateWallpaper(org.robolectric.RuntimeEnvironment.getApplication(), gone)
        // The flag drops once the task gives up on the recycled bitmap.
        obSettle { !ImageUtils.isWallpaperBlurInProgress }
        assertFalse(ImageUtils.isWallpaperBlurInProgress)
    }
}
