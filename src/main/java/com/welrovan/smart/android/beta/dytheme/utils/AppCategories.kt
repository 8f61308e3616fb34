/*
 * Builds a map from category name to the packages of launchable apps. It asks the package manager
 * for the activities that handle the launcher intent, reads each activity's application category
 * and files its package under a display name.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Installed launchable apps grouped by the category their package declares (games, social, ...).
 * Apps without a category are left out.
 */
object AppCategories {

    fun getAllApps(context: Context): Map<String, List<String>> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A linked map keeps the categories in the order they are first found.
        val result = linkedMapOf<String, MutableList<String>>()
        // An app with several launcher activities appears several times here. The check below
        // keeps each package only once per category.
        for (info in pm.queryIntentActivities(intent, 0)) {
            val app = info.activityInfo?.applicationInfo ?: continue
            val name = categoryName(app) ?: continue
            val list = result.getOrPut(name) { mutableListOf() }
            if (app.packageName !in list) list.add(app.packageName)
        }
        return result
    }

    private fun categoryName(app: ApplicationInfo): String? {
        // ApplicationInfo.category exists only from Android O, so on older versions every app is
        // skipped and the map is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return when (app.category) {
            ApplicationInfo.CATEGORY_GAME -> "Games"
            ApplicationInfo.CATEGORY_AUDIO -> "Music"
            ApplicationInfo.CATEGORY_VIDEO -> "Video"
            ApplicationInfo.CATEGORY_IMAGE -> "Photos"
            ApplicationInfo.CATEGORY_SOCIAL -> "Social"
            ApplicationInfo.CATEGORY_NEWS -> "News"
            ApplicationInfo.CATEGORY_MAPS -> "Travel"
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> "Productivity"
            else -> null
        }
    }
}
