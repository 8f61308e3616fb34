package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Folder of downloaded store content of one kind ("theme", "wallpaper", "iconPack", "font"),
 * under the app's files dir; created when missing.
 */
fun Context.getAppDir(name: String): File? {
    val dir = File(File(filesDir, "dytheme"), name)
    if (!dir.exists() && !dir.mkdirs()) return null
    return dir
}

private fun isoFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

/** 0 gives "1970-01-01T00:00:00.000Z". */
fun Long.convertMillisToISO8601(): String = isoFormat().format(java.util.Date(this))

/** Parses ISO-8601 UTC times with or without milliseconds; 0 when the text is not such a time. */
fun parseTimeToMs(time: String): Long {
    val patterns = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss")
    for (p in patterns) {
        try {
            val f = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return f.parse(time)?.time ?: continue
        } catch (e: Exception) {
        }
    }
    return 0L
}

/** A path relative to the store's file server becomes a full URL; full URLs and "" stay as they are. */
fun String.toValidBaseFileUrl(): String {
    if (isEmpty() || startsWith("http://") || startsWith("https://")) return this
    return ApiService.currentFileBaseUrl().trimEnd('/') + "/" + trimStart('/')
}
