package com.welrovan.smart.android.beta.screenlock.ui

/**
 * Display state of the lock overlay: NONE and UNLOCKED keep it off screen, AMOLED shows it on
 * black, COLOR with the wallpaper.
 */
enum class LockMode {
    NONE,
    UNLOCKED,
    AMOLED,
    COLOR
}
