package com.welrovan.smart.android.beta.ob

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

/**
 * The apps onboarding offers for the dock. The defaults are the apps that handle calls,
 * messages, the web, contacts and the camera, in that order; they are found again by
 * getDefaultAppsOnly/getAllApps and kept for getDefaultApps/getDefaultSelectedApps.
 */
object OBUtils {

    @Volatile
    private var defaults: List<App> = emptyList()

    private fun defaultIntents(): List<Intent> = listOf(
        Intent(Intent.ACTION_DIAL),
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
        Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
        Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/contact"),
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    )

    /**
     * Every launchable app except this one, sorted by label; the default apps (at most size of
     * them) come out selected.
     */
    @JvmStatic
    fun getAllApps(context: Context, size: Int): List<App> {
        val all = launchableApps(context)
        val chosen = findDefaults(context, all).take(size)
        val keys = chosen.map { it.key }.toSet()
        all.forEach { it.selected = keys.contains(it.key) }
        defaults = all.filter { it.selected }
        return all
    }

    /**
     * The default apps found on the device (none when no app handles those intents).
     */
    @JvmStatic
    fun getDefaultAppsOnly(context: Context): List<App> {
        val found = findDefaults(context, launchableApps(context))
        defaults = found
        return found
    }

    /** Keys of the default apps last found. */
    @JvmStatic
    fun getDefaultSelectedApps(): List<String> = defaults.map { it.key }

    /** The default apps last found, marked selected. */
    @JvmStatic
    fun getDefaultApps(): List<App> = defaults.onEach { it.selected = true }

    private fun launchableApps(context: Context): MutableList<App> {
        val pm = context.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(main, 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .map {
                App(
                    ComponentName(it.activityInfo.packageName, it.activityInfo.name),
                    it.loadLabel(pm).toString(),
                    try { it.loadIcon(pm) } catch (e: Exception) { null }
                )
            }
            .sortedBy { it.label.lowercase() }
            .toMutableList()
    }

    /**
     * For each default intent, the first launchable app of the package that handles it.
     */
    private fun findDefaults(context: Context, apps: List<App>): List<App> {
        val pm = context.packageManager
        val result = mutableListOf<App>()
        for (intent in defaultIntents()) {
            val packages = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .map { it.activityInfo.packageName }
            val app = apps.firstOrNull { packages.contains(it.componentName.packageName) }
            if (app != null && result.none { it.key == app.key }) {
                result.add(app)
            }
        }
        return result
    }
}
