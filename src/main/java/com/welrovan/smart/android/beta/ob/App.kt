package com.welrovan.smart.android.beta.ob

import android.content.ComponentName
import android.graphics.drawable.Drawable

/**
 * A launchable app offered during onboarding. selected marks it as chosen for the dock; the
 * same object is shared by the lists that show it.
 */
class App(
    val componentName: ComponentName,
    val label: String,
    val icon: Drawable?,
    var selected: Boolean = false
) {
    /** The form stored in prefs "hotseat" (package/class). */
    val key: String get() = componentName.flattenToString()
}
