package com.welrovan.smart.android.beta.dytheme.utils

import java.io.File

/**
 * A downloaded wallpaper on disk: file is the full image, thumb the path of its preview.
 */
data class WallpaperResource(
    val title: String,
    val id: String,
    val thumb: String,
    val file: File
)
