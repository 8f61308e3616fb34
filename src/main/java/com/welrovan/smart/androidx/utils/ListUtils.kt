package com.welrovan.smart.androidx.utils

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.UserHandle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.android.launcher3.ShortcutAndWidgetContainer
import com.android.launcher3.model.GridSizeMigrationUtil
import com.android.launcher3.model.data.AppInfo
import com.android.launcher3.model.data.WorkspaceItemInfo
import com.welrovan.smart.androidx.search.provider.SearchModels

object ListUtils {

    /**
     * WebView is disabled in every process except the one named after the package. Any Throwable
     * is swallowed, including a missing getProcessName below API 28 or an error from
     * disableWebView.
     */
    fun initWebDirectory(base: Context) {
        try {
            val processName = Application.getProcessName()
            val packageName = base.packageName
            if (processName != null && processName != packageName) {
                WebView.disableWebView()
            }
        } catch (ex: Throwable) {
            // ignore
        }
    }

    /**
     * Ancestors are updated up to and including the first ShortcutAndWidgetContainer, stopping
     * early at a parent that is not a ViewGroup.
     */
    fun View.setAllParentsClip(enabled: Boolean) {
        var view = this
        while (view.parent != null) {
            if (view.parent !is ViewGroup) {
                break
            }

            val viewGroup = view.parent as ViewGroup
            viewGroup.setClipChildren(enabled)
            viewGroup.setClipToPadding(enabled)

            if (viewGroup is ShortcutAndWidgetContainer) {
                break
            }

            view = viewGroup
        }
    }

    // Collects the users of the given items
    fun getUsers(list: List<WorkspaceItemInfo?>): Set<UserHandle> {
        return list.mapNotNull { it?.user }.toSet()
    }

    fun getPackageNames(list: List<WorkspaceItemInfo?>): Set<String> {
        return list.filterNotNull()  // Filter out null entries
            .mapNotNull { it.targetComponent }  // Filter out null component names
            .map { it.getPackageName() }  // Get package names
            .toSet()  // Return as a Set to ensure uniqueness
    }

    /**
     * sortedByDescending is stable, so the last sort is the primary key: favorites first, then
     * most recent contact, then times contacted.
     */
    fun sortContacts(list: List<SearchModels.ContactsModel>): List<SearchModels.ContactsModel> {
        return list
            .sortedByDescending { it.timesContacted }
            .sortedByDescending { it.lastTimeContacted }
            .sortedByDescending { it.isFavorite }
    }


    /**
     * Empty and single-element lists count as sorted, and equal neighbours do not break the order.
     */
    fun <T> isAlreadySorted(list: List<T>, comparator: Comparator<T>): Boolean {
        return list.zipWithNext { a, b -> comparator.compare(a, b) <= 0 }
            .all { it }
    }

    fun isAppsAlreadySorted(list: List<AppInfo>, comparator: Comparator<AppInfo>): Boolean {
        // Only the left item of each pair is checked for a null title, so a null title on the last
        // item alone still passes.
        return list.zipWithNext { a, b -> a.title !=null && comparator.compare(a, b) <= 0 }
            .all { it }
    }

    /**
     * A null drawable gives a blank transparent size x size bitmap.
     */
    fun resizeDrawable(originalDrawable: Drawable?, size: Int): Drawable {
        if(originalDrawable == null){
            val bitmap = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888)
            return BitmapDrawable(Resources.getSystem(), bitmap)
        }

        // Convert the drawable to a bitmap
        val bitmap = drawableToBitmap(originalDrawable)

        // Get the original bitmap dimensions
        var width = bitmap.width
        var height = bitmap.height

        // Fallback to default size if dimensions are zero
        if (width <= 0) width = 92
        if (height <= 0) height = 92

        // Calculate the scaling factors based on width and height
        val scaleWidth = size.toFloat() / width
        val scaleHeight = size.toFloat() / height

        // Create a Matrix for scaling
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        // Resize the bitmap
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)

        // Return the resized bitmap as a Drawable
        return BitmapDrawable(Resources.getSystem(), resizedBitmap)
    }

    /**
     * Same scaling as resizeDrawable, but returns the bitmap itself and takes a non-null drawable.
     */
    fun resizeDrawableToBitmap(originalDrawable: Drawable, size: Int): Bitmap {

        // Convert the drawable to a bitmap
        val bitmap = drawableToBitmap(originalDrawable)

        // Get the original bitmap dimensions
        var width = bitmap.width
        var height = bitmap.height

        // Fallback to default size if dimensions are zero
        if (width <= 0) width = 92
        if (height <= 0) height = 92

        // Calculate the scaling factors based on width and height
        val scaleWidth = size.toFloat() / width
        val scaleHeight = size.toFloat() / height

        // Create a Matrix for scaling
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        // Resize the bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    private fun drawableToBitmap(drawable: Drawable?): Bitmap {
        if (drawable == null) {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        }
        if (drawable is BitmapDrawable) {
            return  drawable.bitmap
        }
        // Drawables without intrinsic size report -1 and are rendered at 192 on that side.
        var width = drawable.intrinsicWidth
        width = if (width > 0) width else 192
        var height = drawable.intrinsicHeight
        height = if (height > 0) height else 192

        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)

            return bitmap
        }catch (ex: IllegalArgumentException){
            throw RuntimeException("Error while creating bitmap of size " + width + " x " + height, ex)
        }
    }


    fun List<GridSizeMigrationUtil.DbEntry>.filterScreen(screenId: Int): List<GridSizeMigrationUtil.DbEntry> {
        return this.filter { it.screenId == screenId }.toList()
    }

    fun isSameList(l1: List<AppInfo>, l2: List<AppInfo>): Boolean {
        // Compare the deep content of both lists
        return l1.deepEquals(l2)
    }

    /**
     * Items are matched by position, so equal items in a different order give false.
     */
    private fun List<AppInfo>.deepEquals(other: List<AppInfo>): Boolean {
        // Check if the sizes are the same
        if (this.size != other.size) return false

        // Compare each element in both lists
        return this.zip(other).all { (item1, item2) ->
            item1.componentName.flattenToString() == item2.componentName.flattenToString()  &&
            item1.title == item2.title
        }
    }




    /**
     * Returns [minX/192, minY/192, scale], which assumes a 192-pixel icon. For a mask spanning
     * 16..175 on both axes: size 160, scale 0.833, offsets 0.083.
     */
    fun getMaskArea(originalBitmap: Bitmap): FloatArray {
        // Create a bitmap containing only the alpha channel
        val alphaBitmap = originalBitmap.extractAlpha()

        val width = alphaBitmap.width
        val height = alphaBitmap.height

        // Get pixel data from the alpha bitmap
        val pixels = IntArray(width * height)
        alphaBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Initialize min and max coordinates
        var minX = width
        var minY = height
        var maxX = 0
        var maxY = 0

        // Iterate through pixels to find the bounding rectangle
        for (y in 0 until height) {
            for (x in 0 until width) {
                val alpha = pixels[y * width + x]

                // If the pixel is not transparent (alpha > 0), update min and max coordinates
                if (alpha != 0) {
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
        }

        // Calculate the width and height of the bounding rectangle
        val boundingWidth = maxX - minX + 1
        val boundingHeight = maxY - minY + 1

        // Log the coordinates
        Log.d("MaskBitmapAreaFinder", "Bounding Rectangle Coordinates:")
        Log.d("MaskBitmapAreaFinder", "Min X: $minX")
        Log.d("MaskBitmapAreaFinder", "Min Y: $minY")
        Log.d("MaskBitmapAreaFinder", "Max X: $maxX")
        Log.d("MaskBitmapAreaFinder", "Max Y: $maxY")
        Log.d("MaskBitmapAreaFinder", "Width: $boundingWidth")
        Log.d("MaskBitmapAreaFinder", "Height: $boundingHeight")
        // A box of 10 pixels or less on either side gives the identity [0, 0, 1].
        if(boundingWidth > 10 && boundingHeight > 10)
        {
            val xScale = (boundingWidth/192f)
            val yScale = (boundingHeight/192f)
            // The smaller axis ratio is used so both axes fit.
            val scale = minOf(xScale,yScale)

            val xFactor = (minX/192f)
            val yFactor = (minY/192f)

            Log.d("MaskBitmapAreaFinder", "xScale: $xScale X yScale: $yScale => scale: $scale")
            Log.d("MaskBitmapAreaFinder", "xFactor: $xFactor X yFactor: $yFactor")
            return  floatArrayOf(xFactor,yFactor,scale)
        }
        else{
            return floatArrayOf(0f,0f,1f)
        }
    }

    /**
     * Unlike getMaskArea, this takes the larger ratio. A 160x120 rect gives 0.833, and -1 means
     * the rect is too small to use.
     */
    fun getScale(rect: Rect): Float {
        if (rect.width() > 10 && rect.height() > 10) {
            val xScale = (rect.width() / 192f)
            val yScale = (rect.height() / 192f)
            val scale = maxOf(xScale, yScale)

            Log.d("MaskBitmapAreaFinder", "xScale: $xScale X yScale: $yScale => scale: $scale")
            return scale
        } else {
            return -1f
        }
    }


}
