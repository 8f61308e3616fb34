package com.welrovan.smart.android.beta.common

import android.content.Context
import org.json.JSONObject

/**
 * Holds the remote user config (prefs "UserRemoteConfig") that TrendsApiFactory.loadCountry
 * brings in. The keys it hands out are kept as stored (encoded); nothing here decodes them.
 */
object GameZopUtils {
    private const val PREFS = "UserRemoteConfig"

    /** Set while a country load started by Crash.checkCountry is running. */
    @JvmField
    var isRunning: Boolean = false

    @Volatile
    private var appContext: Context? = null

    /**
     * Stores every field of the loaded JSON in prefs "UserRemoteConfig" (booleans, numbers and
     * strings as they come). An empty or unreadable JSON leaves the stored config as it is.
     */
    @JvmStatic
    fun loadJSON(context: Context, json: String?) {
        appContext = context.applicationContext
        if (json.isNullOrEmpty()) return
        try {
            val obj = JSONObject(json)
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            with(editor) {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    when (val value = obj.get(key)) {
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Number -> putFloat(key, value.toFloat())
                        JSONObject.NULL -> remove(key)
                        else -> putString(key, value.toString())
                    }
                }
            }
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The stored "user" key, as stored; "" when none has been loaded. */
    fun getKey(): String = storedString("user")

    /** The stored "keypass" key, as stored; "" when none has been loaded. */
    fun getKey2(): String = storedString("keypass")

    /**
     * Hands on the stored weather key as it is kept; null when there is none.
     */
    @JvmStatic
    fun parseApiKey(context: Context, key: String?): String? {
        if (appContext == null) appContext = context.applicationContext
        return if (key.isNullOrEmpty()) null else key
    }

    private fun storedString(name: String): String {
        val context = appContext ?: return ""
        return try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(name, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
