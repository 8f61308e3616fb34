package com.welrovan.smart.android.news.trends

import android.content.Context
import android.content.SharedPreferences
import com.welrovan.smart.android.beta.common.GameZopUtils
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Looks up the user's country and rough location from the IP-location server. The answer is
 * kept in prefs "UserRemoteConfig" through GameZopUtils.loadJSON.
 */
object TrendsApiFactory {
    /** The IP-location server used unless the setting below names another one. */
    const val DEFAULT_LOCATION_URL = "https://iplocation.example/json"

    /** System property that points the lookups at another server (for example a local one). */
    const val LOCATION_URL_PROPERTY = "welrovan.iplocation.url"

    fun interface CountryCallback {
        /**
         * loaded: the server answered; json: its answer ("" when there is none).
         */
        fun onLoaded(loaded: Boolean, json: String)
    }

    data class UserLocalInfo(
        val lat: Float,
        val lon: Float,
        val city: String?,
        val countryCode: String?
    )

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun locationUrl(): String {
        val url = System.getProperty(LOCATION_URL_PROPERTY)
        return if (url.isNullOrEmpty()) DEFAULT_LOCATION_URL else url
    }

    /**
     * Asks the server on the network thread and calls back on the main thread.
     */
    fun loadCountry(context: Context, callback: CountryCallback) {
        AppExecutors.executeOnNetworkThread {
            val json = requestLocation()
            AppExecutors.executeOnMainThread {
                callback.onLoaded(json != null, json ?: "")
            }
        }
    }

    /**
     * The stored location, or, when none is stored or refresh is set, a fresh one from the
     * server (a blocking request: call it off the main thread). Null when neither is there.
     */
    fun getUserLocalInfo(context: Context, prefs: SharedPreferences, refresh: Boolean): UserLocalInfo? {
        if (!refresh) {
            val stored = readInfo(prefs)
            if (stored != null) return stored
        }
        val json = requestLocation() ?: return readInfo(prefs)
        GameZopUtils.loadJSON(context, json)
        return readInfo(prefs)
    }

    private fun readInfo(prefs: SharedPreferences): UserLocalInfo? {
        val all = prefs.all
        val lat = (all["lat"] as? Number)?.toFloat() ?: return null
        val lon = (all["lon"] as? Number)?.toFloat() ?: return null
        return UserLocalInfo(lat, lon, all["city"] as? String, all["countryCode"] as? String)
    }

    private fun requestLocation(): String? {
        return try {
            val request = Request.Builder().url(locationUrl()).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                // Only a JSON object is handed on.
                JSONObject(body)
                body
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
