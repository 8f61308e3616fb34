/*
 * Talks to the theme store server over OkHttp. It fetches master lists, item pages and trending
 * names as JSON, posts the token, version and topic reports as forms, and downloads plain files.
 * Every request URL starts from getBaseUrl, which takes the saved server setting, then the system
 * property, then BASE_URL, and always ends in a slash. Most entry points pass their context to
 * remember, so calls without a context can still reach prefs. Master replies go to Room tables and
 * are also condensed by saveMasterTimes into per-kind prefs keys, while item pages become theme or
 * wallpaper entities.
 */
package com.welrovan.smart.android.beta.dytheme.api

import android.annotation.SuppressLint
import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.model.TrendingItem
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the theme store server. Its base URL is BASE_URL unless the setting
 * (prefs "dyThemeApp", key "server_url", see setServerUrl) or the system property
 * "theme.server.url" names another one.
 *
 * GET masters?type=T       {tags:[{id,name,count,updated_at}], colors:[{id,name,code,updated_at}],
 *                           categories:[{id,name,thumb,updated_at}], storage_url, last_update}
 * GET items?type=T&page=N  [&tag=|&color=|&category=|&creator=|&q=|&uuid=]  {items:[...], total_pages}
 * GET trending?type=T      [{name,count}]
 * POST token, app_version, topics (form fields)
 * Times are ISO-8601 (UTC).
 */
@SuppressLint("StaticFieldLeak")
object ApiService {

    const val BASE_URL = "https://api.theme-files.example/v1/"
    const val BASE_FILE_URL = "https://cdn.theme-files.example/"
    const val PREFS = "dyThemeApp"
    const val KEY_SERVER_URL = "server_url"

    /**
     * Application context stored by remember; while it is null, currentFileBaseUrl returns
     * BASE_FILE_URL and topic posts build their URL from the property or BASE_URL only.
     */
    private var appContext: Context? = null

    /**
     * Set before updateAppVersion's background post and cleared in its finally block; volatile so
     * the clear made on the IO thread is seen by callers on other threads.
     */
    @Volatile
    private var appUpdateInProgress = false

    /**
     * One client built on first use and shared by every request here: 15 s to connect, 30 s read
     * timeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun remember(context: Context) {
        appContext = context.applicationContext
    }

    /** Points the client at another theme server; null or "" goes back to the default. */
    fun setServerUrl(context: Context, url: String?) {
        remember(context)
        // Null is stored as an empty string, which getBaseUrl treats the same as no setting.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SERVER_URL, url ?: "").apply()
    }

    fun getBaseUrl(context: Context?): String {
        val ctx = context ?: appContext
        // A null context with nothing remembered gives an empty string here, so the property or
        // BASE_URL decides.
        val fromPrefs = ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_SERVER_URL, "") ?: ""
        // An empty value at any step counts as absent: saved setting first, then theme.server.url,
        // then BASE_URL.
        val url = fromPrefs.ifEmpty { System.getProperty("theme.server.url") ?: "" }.ifEmpty { BASE_URL }
        // Paths are appended with no separator, so a base without a trailing slash gets one, and
        // adding items gives base/items rather than baseitems.
        return if (url.endsWith("/")) url else "$url/"
    }

    /** The storage URL the server gave for themes, else BASE_FILE_URL. */
    fun currentFileBaseUrl(): String {
        val ctx = appContext ?: return BASE_FILE_URL
        // Only the theme kind's storage URL is read; saveMasterTimes writes it, empty when the
        // masters reply had no storage_url.
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("storage_url_${TagType.Theme.name}", "") ?: ""
        return stored.ifEmpty { BASE_FILE_URL }
    }

    fun getDatabase(context: Context): DyThemesDatabase {
        // Remembering the context here lets later context-free calls reach prefs.
        remember(context)
        return DyThemesDatabase.getInstance(context)
    }

    /** Reads the server's master times into prefs "dyThemeApp" for both kinds, in the background. */
    fun initDy(context: Context): Job {
        remember(context)
        val app = context.applicationContext
        // Runs outside any lifecycle; the returned Job lets the caller wait for it or cancel it.
        return GlobalScope.launch(Dispatchers.IO) {
            TagType.values().forEach { type ->
                try {
                    // Each kind is fetched and saved on its own. A failed request, or a reply that
                    // is an array so that the cast throws, is printed for that kind, and the other
                    // kind still runs.
                    saveMasterTimes(app, type, getJson(app, "masters", mapOf("type" to type.name)) as JSONObject)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun saveMasterTimes(context: Context, type: TagType, json: JSONObject) {
        // Newest updated_at in the array as a number from time(); a missing or empty array gives
        // 0, and times 5, 9, 7 give 9.
        fun latest(arr: JSONArray?): Long {
            var max = 0L
            if (arr != null) for (i in 0 until arr.length()) {
                max = maxOf(max, time(arr.getJSONObject(i).opt("updated_at")))
            }
            return max
        }
        // All five keys carry the kind's name, e.g. lastTagUpdate_Theme and
        // lastTagUpdate_Wallpaper, and are written in one apply.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("lastTagUpdate_${type.name}", latest(json.optJSONArray("tags")))
            .putLong("lastColorUpdate_${type.name}", latest(json.optJSONArray("colors")))
            .putLong("lastCategoryUpdate_${type.name}", latest(json.optJSONArray("categories")))
            .putString("storage_url_${type.name}", json.optString("storage_url", ""))
            .putLong("lastUpdate_${type.name}", time(json.opt("last_update")))
            .apply()
    }

    /** Fetches tags, colours and categories of one kind into the database; returns an error text or null. */
    suspend fun loadMasters(context: Context, type: TagType): String? = withContext(Dispatchers.IO) {
        // Any failure is caught and returned as text instead of thrown, whether it comes from the
        // network, a reply that is not an object or an insert.
        try {
            val json = getJson(context, "masters", mapOf("type" to type.name)) as JSONObject
            val db = getDatabase(context)
            // A missing array is treated as empty, so insertAll gets an empty list instead of the
            // call failing.
            val tags = json.optJSONArray("tags") ?: JSONArray()
            db.dyTagsDao().insertAll((0 until tags.length()).map {
                val o = tags.getJSONObject(it)
                // Absent fields take the opt defaults: id 0, empty name, count 0, and time 0.
                DyTagsEntity(o.optInt("id"), type, o.optString("name"), o.optInt("count"), time(o.opt("updated_at")))
            })
            val colors = json.optJSONArray("colors") ?: JSONArray()
            db.dyColorsDao().insertAll((0 until colors.length()).map {
                val o = colors.getJSONObject(it)
                DyColorsEntity(o.optInt("id"), type, o.optString("name"), o.optString("code"), time(o.opt("updated_at")))
            })
            val cats = json.optJSONArray("categories") ?: JSONArray()
            db.dyCategoriesDao().insertAll((0 until cats.length()).map {
                val o = cats.getJSONObject(it)
                DyCategoryEntity(o.optInt("id"), type, o.optString("name"), o.optString("thumb"), time(o.opt("updated_at")))
            })
            // Times and storage URL are saved only after all three inserts succeeded; an exception
            // before this skips it.
            saveMasterTimes(context, type, json)
            null
        } catch (e: Exception) {
            // An exception without a message still gives non-null text, so null alone means
            // success.
            e.message ?: e.toString()
        }
    }

    suspend fun getTrending(context: Context, type: TagType): List<TrendingItem> = withContext(Dispatchers.IO) {
        try {
            // An object reply makes this cast throw, and that case, like any network failure,
            // yields an empty list.
            val arr = getJson(context, "trending", mapOf("type" to type.name)) as JSONArray
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                TrendingItem(o.optString("name"), o.optInt("count"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** One page of themes and the number of pages; filters as in the class comment. */
    suspend fun getThemes(context: Context, page: Int, filter: Map<String, String> = emptyMap()): Pair<List<DyThemeEntity>, Int> =
        withContext(Dispatchers.IO) {
            // Caller filters come first, so a filter map holding type or page is overridden by
            // these values. Unlike loadMasters, errors here reach the caller.
            val json = getJson(context, "items", filter + mapOf("type" to TagType.Theme.name, "page" to page.toString())) as JSONObject
            val arr = json.optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).map { parseTheme(arr.getJSONObject(it)) } to json.optInt("total_pages", 0)
        }

    suspend fun getWallpapers(context: Context, page: Int, filter: Map<String, String> = emptyMap()): Pair<List<DyWallpaperEntity>, Int> =
        withContext(Dispatchers.IO) {
            // Same request as getThemes but with the wallpaper type; the result pairs the entities
            // with total_pages.
            val json = getJson(context, "items", filter + mapOf("type" to TagType.Wallpaper.name, "page" to page.toString())) as JSONObject
            val arr = json.optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).map { parseWallpaper(arr.getJSONObject(it)) } to json.optInt("total_pages", 0)
        }

    /**
     * Maps a query kind to the single item parameter the server takes for it. The id goes through
     * toString, so an Int tag id 12 becomes tag=12 and a search text is sent as q.
     */
    fun filterOf(type: QueryType, id: Any): Map<String, String> = when (type) {
        QueryType.TAG -> mapOf("tag" to id.toString())
        QueryType.COLOR -> mapOf("color" to id.toString())
        QueryType.CATEGORY -> mapOf("category" to id.toString())
        QueryType.AUTHOR -> mapOf("creator" to id.toString())
        QueryType.SEARCH -> mapOf("q" to id.toString())
    }

    /**
     * Theme items only; page defaults to 1, so the first page is 1, not 0.
     */
    suspend fun getThemesByTypeId(context: Context, type: QueryType, id: Any, page: Int = 1): Pair<List<DyThemeEntity>, Int> =
        getThemes(context, page, filterOf(type, id))

    /**
     * Blocking download of url into file. onProgress gets the bytes so far and the length (-1 when
     * the server gives none); onDone(true) once the whole body is written, onDone(false) otherwise.
     */
    fun downloadFile(url: String, file: File, onProgress: (Long, Long) -> Unit, onDone: (Boolean) -> Unit) {
        // Stays false unless the whole body was copied, so a non-2xx status, a missing body or an
        // exception all report false.
        var ok = false
        try {
            // execute blocks the calling thread until the reply arrives.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (response.isSuccessful && body != null) {
                    // contentLength is -1 when the server sends no length, and it reaches
                    // onProgress unchanged.
                    val length = body.contentLength()
                    // Creates missing parent folders so the output stream can open.
                    file.parentFile?.mkdirs()
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var total = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                total += n
                                // Runs after each chunk of at most 8192 bytes with the running
                                // total; a 20000-byte body read in full buffers reports 8192,
                                // 16384, 20000.
                                onProgress(total, length)
                            }
                        }
                    }
                    ok = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A partly written file is removed after an exception; a non-success status never
            // opens the file.
            file.delete()
        }
        // Called once, after the try, whatever the outcome.
        onDone(ok)
    }

    /** Size of the file at url from a HEAD request; -1 when unknown. */
    suspend fun findFileSize(url: String): Long = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).head().build()).execute().use {
                // A failed status or a missing or non-numeric Content-Length gives -1, as does any
                // exception.
                if (it.isSuccessful) it.header("Content-Length")?.toLongOrNull() ?: -1L else -1L
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Returns whether the server answered with success; failures come back as false, not as
     * exceptions.
     */
    suspend fun updateFirebaseToken(context: Context, token: String) = withContext(Dispatchers.IO) {
        post(context, "token", mapOf("token" to token))
    }

    fun isAppUpdateInProgress(): Boolean = appUpdateInProgress

    /** Reports the installed version; a success clears prefs app_version.update_needed. */
    fun updateAppVersion(context: Context, version: Int) {
        remember(context)
        // A call made while a report is pending returns without posting.
        if (appUpdateInProgress) return
        appUpdateInProgress = true
        val app = context.applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Only a successful post clears update_needed; a failure leaves the flag as it
                // was.
                if (post(app, "app_version", mapOf("version" to version.toString()))) {
                    app.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit()
                        .putBoolean("update_needed", false).apply()
                }
            } finally {
                // Cleared even if the post throws, so a later call can try again.
                appUpdateInProgress = false
            }
        }
    }

    fun subscribeFirebase(topic: String) = sendTopic(topic, true)

    fun unsubscribe(topic: String) = sendTopic(topic, false)

    private fun sendTopic(topic: String, subscribe: Boolean) {
        // Uses the stored context, which may be null; post then still builds a URL without prefs.
        val ctx = appContext
        GlobalScope.launch(Dispatchers.IO) {
            // The subscribe flag is sent as the text true or false.
            post(ctx, "topics", mapOf("topic" to topic, "subscribe" to subscribe.toString()))
        }
    }

    /**
     * Any failure, including an invalid URL, returns false instead of throwing; only the status is
     * read, never the body.
     */
    private fun post(context: Context?, path: String, fields: Map<String, String>): Boolean {
        return try {
            val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
            val request = Request.Builder().url(getBaseUrl(context) + path).post(form).build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns a JSONArray or a JSONObject, chosen by the reply's first non-blank character;
     * callers cast to the shape they expect, and the cast throws if the server sent the other one.
     */
    private fun getJson(context: Context, path: String, params: Map<String, String>): Any {
        remember(context)
        // addQueryParameter encodes each value for the query, so a search text with spaces can be
        // passed as is.
        val url = (getBaseUrl(context) + path).toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $path")
            // An empty body becomes "", which the JSONObject constructor rejects with an
            // exception.
            val text = response.body?.string() ?: ""
            return if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        }
    }

    /**
     * A number is used as is, a numeric string "1700" gives 1700, and other strings go to
     * parseTimeToMs; null or any other type gives 0.
     */
    private fun time(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: parseTimeToMs(value)
        else -> 0L
    }

    /**
     * Ids are joined with commas also before the first and after the last: ids 3 and 7 give
     * ",3,7,", so a substring match on ",3," cannot hit 13 or 31. A missing or empty array gives
     * "".
     */
    private fun ids(arr: JSONArray?): String =
        if (arr == null || arr.length() == 0) "" else
            (0 until arr.length()).joinToString(",", ",", ",") { arr.getJSONObject(it).optInt("id").toString() }

    /**
     * Keeps only each object's name, in order; a missing array gives an empty mutable list.
     */
    private fun names(arr: JSONArray?): MutableList<String> =
        if (arr == null) mutableListOf() else
            (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }.toMutableList()

    private fun strings(arr: JSONArray?): MutableList<String> =
        if (arr == null) mutableListOf() else (0 until arr.length()).map { arr.getString(it) }.toMutableList()

    /**
     * Name, creator and the space-joined tag names, separated by | and lowercased: name Sky,
     * creator Studio and tags Blue and Dark give "sky|studio|blue dark".
     */
    private fun searchKey(name: String, creator: String, tags: List<String>): String =
        (listOf(name, creator) + tags.joinToString(" ")).joinToString("|").lowercase()

    /**
     * disabled true maps to disable 1, and version defaults to 1. Tags, colours and categories are
     * kept twice: as comma-wrapped id strings and as name lists.
     */
    private fun parseTheme(o: JSONObject): DyThemeEntity {
        val tags = names(o.optJSONArray("tags"))
        return DyThemeEntity(
            id = o.optInt("id"), uuid = o.optString("uuid"), name = o.optString("name"),
            packageName = o.optString("package_name"), creator = o.optString("creator"),
            file = o.optString("file"), thumb = o.optString("thumb"), version = o.optInt("version", 1),
            pro = o.optBoolean("pro"), disable = if (o.optBoolean("disabled")) 1 else 0,
            timestamp = time(o.opt("timestamp")), updatedAt = time(o.opt("updated_at")),
            tagIds = ids(o.optJSONArray("tags")), colorIds = ids(o.optJSONArray("colors")),
            categoryIds = ids(o.optJSONArray("categories")),
            localSearchKey = searchKey(o.optString("name"), o.optString("creator"), tags),
            tags = tags, colors = names(o.optJSONArray("colors")),
            categories = names(o.optJSONArray("categories")), screens = strings(o.optJSONArray("screens"))
        )
    }

    /**
     * Like parseTheme without package name, version or screens; tag names become one comma-joined
     * string, so Blue and Dark give "Blue,Dark" with no outer commas.
     */
    private fun parseWallpaper(o: JSONObject): DyWallpaperEntity {
        val tags = names(o.optJSONArray("tags"))
        return DyWallpaperEntity(
            id = o.optInt("id"), uuid = o.optString("uuid"), name = o.optString("name"),
            creator = o.optString("creator"), file = o.optString("file"), thumb = o.optString("thumb"),
            pro = o.optBoolean("pro"), disable = if (o.optBoolean("disabled")) 1 else 0,
            timestamp = time(o.opt("timestamp")), updatedAt = time(o.opt("updated_at")),
            tagIds = ids(o.optJSONArray("tags")), colorIds = ids(o.optJSONArray("colors")),
            categoryIds = ids(o.optJSONArray("categories")),
            localSearchKey = searchKey(o.optString("name"), o.optString("creator"), tags),
            tags = tags.joinToString(",")
        )
    }
}
