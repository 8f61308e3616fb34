package com.welrovan.smart.android.beta.dytheme.db

/**
 * Kind of store item. The name is part of preference keys ("lastUpdate_Theme") and of the
 * viewed/liked/wishlist keys, and is sent to the theme server as the "type" parameter.
 */
enum class TagType {
    Theme,
    Wallpaper
}
