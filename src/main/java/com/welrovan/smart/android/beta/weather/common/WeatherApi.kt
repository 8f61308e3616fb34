/*
 * Fetches weather data for a latitude and longitude through Retrofit and keeps the last response
 * as JSON in the "Weather" shared preferences, answering callers with a WeatherResult through
 * WeatherListener. fetchWeatherFromWidget and fetchWeather choose between the cache, an error and
 * a network request. fetchWeatherFromApi reads the stored key, applies a one-minute limit and
 * enqueues a WeatherCallback, while handleApiError and handleApiFailure turn HTTP codes and
 * exceptions into results. A missing key, or a 401 or 429, leads to tryAlternateApiKey, which
 * clears the stored key, requests another and sets loadedApi so the swap is not repeated. The
 * shared loadingWeatherApi flag and runnable let a fetchWeather call wait for a running request
 * instead of starting a second one.
 */
package com.welrovan.smart.android.beta.weather.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import com.google.gson.Gson
import com.welrovan.smart.android.beta.common.GameZopUtils
import com.welrovan.smart.android.beta.snakegame.R
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.weather.models.OneCallResults
import com.welrovan.smart.android.beta.weather.util.APIService
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Because this is an object, each field below is a single process-wide value that the IO, network
 * and main executors all read and write.
 */
object WeatherApi {
    /**
     * Wall-clock millis of the last request enqueued by fetchWeatherFromApi. It starts at 0, so
     * the first call always passes the one-minute check.
     */
    private var lastApiCall: Long = 0
    /**
     * Set true when fetchWeatherFromApi starts. While it is true, fetchWeather parks its listener
     * in runnable instead of sending another request.
     */
    internal var loadingWeatherApi: Boolean = false
    /**
     * Becomes true once an alternate key has been fetched, whether or not one arrived. After that,
     * a 401 or 429 no longer triggers another key fetch, a missing key answers from the cache, and
     * the one-minute limit is skipped. Nothing in this object sets it back to false.
     */
    private var loadedApi: Boolean = false
    /**
     * Waiting callback set by fetchWeather. Every cache-or-error fallback path here runs it after
     * delivering its own result.
     */
    internal var runnable: Runnable? = null

    /**
     * Reverse-geocodes one coordinate to at most one Address and calls callback.onDone on every
     * path, with an empty list on any error. Below API 33 the blocking lookup runs on the IO
     * executor and its result is posted to the main thread.
     */
    fun getFromLocationAsync(
        context: Context,
        latitude: Double,
        longitude: Double,
        callback: GeocoderApiCallback
    ) {
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // TIRAMISU (API 33) added the listener form of getFromLocation. Older versions only
            // have the blocking form, which has to stay off the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            callback.onDone(addresses)
                        }

                        override fun onError(errorMessage: String?) {
                            callback.onDone(ArrayList())
                        }
                    })
            } else {
                AppExecutors.executeOnIoThread {
                    try{
                        var addresses = geocoder.getFromLocation(latitude, longitude, 1)
                        // The blocking form may return null. Replacing null with an empty list
                        // means the !! below cannot fail.
                        addresses = addresses ?: emptyList()
                        AppExecutors.executeOnMainThread {
                            callback.onDone(addresses!!)
                        }
                    }catch (e: Exception){
                        // An I/O error (e.g. no network) also answers with an empty list.
                        AppExecutors.executeOnMainThread {
                            callback.onDone(ArrayList())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures thrown on the calling thread, such as constructing the Geocoder or
            // starting the API 33 lookup.
            callback.onDone(ArrayList())
        }
    }

    /**
     * An empty list stands for both "no match" and "lookup failed".
     */
    interface GeocoderApiCallback {
        fun onDone(addresses: List<out Address>)
    }

    /**
     * Returns the stored response from "weather_cache". With loadCache true it returns any parsed
     * cache regardless of age. Otherwise it returns null once dt, read as seconds, is more than an
     * hour behind now. Example: dt = 1,000,000 and now = 1,003,600,001 ms gives 3,600,001 >
     * 3,600,000, so the result is null. Missing, empty or unparsable data also gives null.
     */
    fun getCachedResult(context: Context, loadCache: Boolean): OneCallResults? {
        try {
            val weatherPrefs = getWeatherPrefs(context)
            val weatherCache = weatherPrefs.getString("weather_cache", "")
            if (weatherCache!!.isEmpty()) {
                return null
            }
            val weatherCacheStr = weatherPrefs.getString("weather_cache", null)
            val weatherObj = if (weatherCacheStr != null) {
                // Parsing into JSONObject first means malformed text throws here and lands in the
                // catch. Gson then receives the re-serialized text.
                JSONObject(weatherCacheStr)
            } else {
                null
            }
            val cached =
                Gson().fromJson(weatherObj.toString(), OneCallResults::class.java)
            if (loadCache) {
                return cached
            }
            if (System.currentTimeMillis() - cached.dt * 1000L > 1000 * 60 * 60) {
                return null
            }
            return cached
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Cache, saved coordinates, city and the "sample" entry all live in this one preferences file.
     */
    internal fun getWeatherPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("Weather", Context.MODE_PRIVATE)
    }

    /**
     * Used only by initUserData, which passes it to TrendsApiFactory.getUserLocalInfo.
     */
    private fun getConfigPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
    }

    /**
     * Resolves coordinates, then tries these sources in order: a cache under an hour old (unless
     * forceRefresh is set), then, when offline, a cache of any age or an error, and finally
     * fetchWeatherFromApi. Every result produced here is posted to the main thread. Unlike
     * fetchWeather, it does not consult loadingWeatherApi.
     */
    fun fetchWeatherFromWidget(
        context: Context,
        useCurrentLocation: Boolean = true,
        forceRefresh: Boolean = false,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        AppExecutors.executeOnIoThread {
            val locationParams = getCoordinates(context, useCurrentLocation)
            if (locationParams == null) {
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherResult.Error("Unable to determine location"))
                }
                return@executeOnIoThread
            }
            val (latitude, longitude) = locationParams

            if (!forceRefresh) {
                val cached = getCachedWeather(context)
                if (cached != null && isCacheValid(cached)) {
                    AppExecutors.executeOnMainThread {
                        // city is passed as null for cached answers here, whereas fetchWeather
                        // passes its own city through.
                        listener.onResult(WeatherResult.Success(cached, fromCache = true, city = null))
                    }
                    return@executeOnIoThread
                }
            }

            // Offline, the age rule is dropped, so a stale cache is returned in preference to an
            // error.
            if (!isNetworkAvailable(context)) {
                val cached = getCachedWeather(context)
                AppExecutors.executeOnMainThread {
                    val result = if (cached != null) {
                        WeatherResult.Success(cached, fromCache = true, city = null)
                    } else {
                        WeatherResult.Error(context.getString(R.string.no_internet))
                    }
                    listener.onResult(result)
                }
                return@executeOnIoThread
            }

            // Runs on the IO thread. fetchWeatherFromApi moves the work to the network executor
            // itself.
            fetchWeatherFromApi(context, latitude, longitude, source, city, listener)
        }
    }

    /**
     * Tries the device's last known fix when useCurrent is set, then the coordinates saved in
     * prefs, then initUserData, which saves new ones. A saved pair where either value is exactly 0
     * counts as absent. Example: stored (12.5, 0.0) fails the check below and falls through to
     * initUserData.
     */
    private fun getCoordinates(context: Context, useCurrent: Boolean): Pair<Double, Double>? {
        if (useCurrent) {
            val loc = getLastBestLocation(context)
            if (loc != null) {
                return Pair(loc.latitude, loc.longitude)
            }
        }

        val prefs = getWeatherPrefs(context)
        // Coordinates are stored as Float, so they carry only float precision.
        val lat = prefs.getFloat("latitude", 0f).toDouble()
        val lon = prefs.getFloat("longitude", 0f).toDouble()
        if (lat != 0.0 && lon != 0.0) return Pair(lat, lon)

        if (initUserData(context)) {
            val updatedPrefs = getWeatherPrefs(context)
            val updatedLat = updatedPrefs.getFloat("latitude", 0f).toDouble()
            val updatedLon = updatedPrefs.getFloat("longitude", 0f).toDouble()
            // initUserData returns true only after writing a nonzero latitude and longitude, so
            // reading them back needs no further check.
            return Pair(updatedLat, updatedLon)
        }

        return null
    }

    /**
     * Every Success built in this object has fromCache set to true.
     */
    sealed class WeatherResult {
        data class Success(val data: OneCallResults, val fromCache: Boolean, val city: String?) :
            WeatherResult()
        data class Error(val message: String) : WeatherResult()
    }

    interface WeatherListener {
        fun onResult(result: WeatherResult)
    }

    /**
     * Unlike getCachedResult, this parses the stored text directly with Gson and applies no age
     * rule. Any failure, including unexpected JSON, gives null.
     */
    private fun getCachedWeather(context: Context): OneCallResults? {
        return try {
            val weatherPrefs = getWeatherPrefs(context)
            val cache = weatherPrefs.getString("weather_cache", null)
            cache?.let {
                Gson().fromJson(it, OneCallResults::class.java)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * dt is treated as epoch seconds and multiplied by 1000 before it is compared with millis. A
     * cache is valid only while it is strictly under an hour old: a dt 3,599,999 ms behind now
     * passes, and one 3,600,000 ms behind fails.
     */
    private fun isCacheValid(weather: OneCallResults): Boolean {
        val currentTime = System.currentTimeMillis()
        val dataTime = weather.dt
        return currentTime - dataTime * 1000L < 1000 * 60 * 60
    }

    /**
     * Returns the "sample" entry after GameZopUtils.parseApiKey. It returns null when the entry is
     * absent or empty, or when parsing yields null.
     */
    private fun getApiKey(context: Context): String? {
        val weatherPrefs = getWeatherPrefs(context)
        var apiKeySample = weatherPrefs.getString("sample", "")
        if (apiKeySample != null) {
            if (apiKeySample.isNotEmpty()) {
                apiKeySample = GameZopUtils.parseApiKey(context, apiKeySample)
                if (apiKeySample != null) return apiKeySample
            }
        }
        return null
    }

    /**
     * On the network executor, this takes one of three paths: no key, rate-limited, or a real
     * request. With no key it asks for an alternate key the first time; once loadedApi is set, it
     * answers from a cache of any age or with an error. The cache-or-error branches clear
     * loadingWeatherApi and run the waiting runnable. The enqueued request is handled by
     * WeatherCallback.
     */
    private fun fetchWeatherFromApi(
        context: Context,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // This is set before the executor hop, so a fetchWeather call that arrives in the meantime
        // already sees a load in progress.
        loadingWeatherApi = true
        AppExecutors.executeOnNetworkThread {
            val apiKeySample = getApiKey(context)
            if (apiKeySample == null || apiKeySample.isEmpty()) {
                if (loadedApi) {
                    AppExecutors.executeOnMainThread {
                        val cached = getCachedWeather(context)
                        if (cached != null) {
                            listener.onResult(WeatherResult.Success(cached, true, city))
                        } else {
                            listener.onResult(WeatherResult.Error("Please try after some time"))
                        }
                        runnable?.run()
                    }
                    loadingWeatherApi = false
                } else {
                    // The flag stays true during the key fetch, because a new request follows if a
                    // key arrives.
                    loadingWeatherApi = true
                    tryAlternateApiKey(context, latitude, longitude, source, city, listener)
                }
                return@executeOnNetworkThread
            }

            // Requests with a source are limited to one per minute
            val currentTime = System.currentTimeMillis()
            // Example: a call 30 s after the last one with a non-empty source is answered from the
            // cache or with an error. With an empty source, or after an alternate key was fetched,
            // the request goes ahead.
            if (currentTime - lastApiCall < 1000 * 60 && source.isNotEmpty() && !loadedApi) {
                AppExecutors.executeOnMainThread {
                    val cached = getCachedWeather(context)
                    if (cached != null) {
                        listener.onResult(WeatherResult.Success(cached, true, city))
                    } else {
                        listener.onResult(WeatherResult.Error("Please try after some time"))
                    }
                    runnable?.run()
                }
                loadingWeatherApi = false
                return@executeOnNetworkThread
            }

            // The timestamp is set before enqueuing, so the limit counts from the attempt whether
            // or not it succeeds.
            lastApiCall = currentTime
            // A fresh Retrofit instance and OkHttpClient are built for every request.
            val retrofit = createRetrofit(APIService.weatherUrl("https://api.openweathermap.org/data/2.5/"))
            val call = retrofit.create(APIService::class.java)
                .getCurrentWeatherByLatLng(latitude, longitude, "IMPERIAL", apiKeySample)

            call.enqueue(WeatherCallback(context, latitude, longitude, source, city, listener))
        }
    }

    /**
     * Turns an HTTP error code into a result. A 401 or 429 before any alternate key was fetched
     * leads to a key swap and a retry. Any other code, or those codes afterwards, is answered from
     * a cache of any age or with "API error: <code>", and then the waiting runnable runs. Example:
     * the first 429 goes to tryAlternateApiKey, and a later 429 gets the cache or the error.
     */
    internal fun handleApiError(
        context: Context,
        code: Int,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if ((code == 401 || code == 429) && !loadedApi) {
            tryAlternateApiKey(context, latitude, longitude, source, city, listener)
        } else {
            AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) {
                    listener.onResult(WeatherResult.Success(cached, true, city))
                } else {
                    listener.onResult(WeatherResult.Error("API error: $code"))
                }
                runnable?.run()
            }
        }
    }

    /**
     * Applies the same policy as handleApiError to a Throwable. Only an HttpException carries a
     * code that can trigger the key swap; timeouts and other exceptions go straight to the
     * cache-or-error answer, which includes the exception message.
     */
    internal fun handleApiFailure(
        context: Context,
        t: Throwable,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if (t is HttpException) {
            val code = t.code()
            if ((code == 429 || code == 401) && !loadedApi) {
                tryAlternateApiKey(context, latitude, longitude, source, city, listener)
                return
            }
        }
        AppExecutors.executeOnMainThread {
            val cached = getCachedWeather(context)
            if (cached != null) {
                listener.onResult(WeatherResult.Success(cached, true, city))
            } else {
                listener.onResult(WeatherResult.Error("Network error: ${t.message}"))
            }
            runnable?.run()
        }
    }

    /**
     * Deletes the stored key, fetches another, and sets loadedApi whatever the outcome. When a key
     * arrives it re-enters fetchWeatherFromApi, which reads the key from prefs through getApiKey;
     * newKey itself is only tested for null.
     */
    private fun tryAlternateApiKey(
        context: Context,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        val editor = getWeatherPrefs(context).edit()
        // In SharedPreferences, putString with a null value removes the entry, so getApiKey
        // returns null until a key is stored again.
        editor.putString("sample", null)
        editor.apply()

        fetchAlternateApiKey(context) { newKey ->
            loadedApi = true
            if (newKey != null) {
                fetchWeatherFromApi(context, latitude, longitude, source, city, listener)
            } else {
                AppExecutors.executeOnMainThread {
                    val cached = getCachedWeather(context)
                    if (cached != null) {
                        listener.onResult(WeatherResult.Success(cached, true, city))
                    } else {
                        listener.onResult(WeatherResult.Error("No valid API key available"))
                    }
                    runnable?.run()
                }
                loadingWeatherApi = false
            }
        }
    }

    /**
     * Builds a client for APIService.KEY_URL on the network executor and enqueues the alternateKey
     * call. AlternateApiKeyCallback receives both the callback and the context.
     */
    private fun fetchAlternateApiKey(context: Context, callback: (String?) -> Unit) {
        AppExecutors.executeOnNetworkThread {
            val apiUrl = APIService.KEY_URL
            val apiService = createRetrofit(apiUrl).create(APIService::class.java)
            val call = apiService.alternateKey
            call.enqueue(AlternateApiKeyCallback(callback, context))
        }
    }

    /**
     * Runs on the IO executor. Gson output is reparsed into a JSONObject and stored with an indent
     * of 2 under "weather_cache", together with last_update in millis. Because the write is
     * asynchronous, a read right after this call may still see the previous cache.
     */
    internal fun cacheWeatherData(context: Context, weatherResults: OneCallResults) {
        AppExecutors.executeOnIoThread {
            val prefs = getWeatherPrefs(context)
            prefs.edit {
                putLong("last_update", System.currentTimeMillis())
                val weatherResult = Gson().toJson(weatherResults)
                putString("weather_cache", JSONObject(weatherResult).toString(2))
            }
            WeatherPreference.saveLastUpdateTimeMillis(context)
        }
    }

    /**
     * Copies city, country code and coordinates from TrendsApiFactory.getUserLocalInfo into the
     * weather prefs and turns off use of device location. It returns false without writing when
     * the info is null or either coordinate is 0, and it also returns false if anything throws.
     */
    fun initUserData(context: Context): Boolean {
        return try {
            val config = getConfigPrefs(context)

            val info = TrendsApiFactory.getUserLocalInfo(context, config, false)

            if (info == null || info.lat == 0.0f || info.lon == 0.0f) {
                return false
            }

            val prefs = getWeatherPrefs(context)
            prefs.edit {
                putString("city", info.city)
                putString("country_code", info.countryCode)
                putFloat("latitude", info.lat)
                putFloat("longitude", info.lon)
            }

            WeatherPreference.setUseLocationEnabled(context, false)

            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * On API 23 and above, this counts the active network as usable if it has a Wi-Fi, cellular or
     * Ethernet transport; it does not check whether the network is validated. Older versions use
     * the deprecated isConnected. A missing service or any exception gives false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork
                val caps = cm.getNetworkCapabilities(network)
                caps != null && (
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        )
            } else {
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo
                active != null && active.isConnected
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns a previously cached fix only and never requests a new one. Either fine or coarse
     * permission is enough. The result is null when neither permission is granted, both providers
     * are off, or neither provider has a last known fix.
     */
    fun getLastBestLocation(context: Context): Location? {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val locationManager: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager != null) {
            val gpsEnabled =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!gpsEnabled && !networkEnabled)
                return null
            val gpsLocation: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLocation: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // Prefer the most recent of the two fixes
            return if (gpsLocation != null && networkLocation != null) {
                // Example: a GPS fix at time 1000 and a network fix at 2000 returns the network
                // fix. Equal times also return the network fix.
                if (gpsLocation.time > networkLocation.time)
                    gpsLocation
                else
                    networkLocation
            } else if (gpsLocation != null) {
                gpsLocation
            } else if (networkLocation != null) {
                networkLocation
            } else {
                null
            }
        } else {
            return null
        }
    }

    /**
     * Treats the two points as lying on a flat grid. Each degree difference is scaled by a factor
     * evaluated at lat1 only, and the two results are combined with Pythagoras. Example: from (0,
     * 0) to (1, 0), latDist is 1 × distPerLat(0) = 110579.25662316 and lngDist is 0, so the result
     * is about 110579.26.
     */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val latDist =
            (lat1 - lat2) * distPerLat(lat1)
        val lngDist =
            (lng1 - lng2) * distPerLng(lat1)
        return Math.sqrt(latDist * latDist + lngDist * lngDist)
    }

    private fun distPerLat(lat: Double): Double {
        // This is a fourth-degree polynomial in lat; at lat 0 only the constant term remains.
        return -0.000000487305676 * Math.pow(lat, 4.0) - 0.0033668574 * Math.pow(lat, 3.0) + 0.4601181791 * lat * lat - 1.4558127346 * lat + 110579.25662316
    }

    private fun distPerLng(lat: Double): Double {
        // Same form as distPerLat with different coefficients. distance multiplies longitude
        // differences by this factor.
        return 0.0003121092 * Math.pow(lat, 4.0) + 0.0101182384 * Math.pow(lat, 3.0) - 17.2385140059 * lat * lat + 5.5485277537 * lat + 111301.967182595
    }

    @Suppress("SameParameterValue")
    private fun createRetrofit(baseUrl: String): Retrofit {
        val client = OkHttpClient.Builder().build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Entry point for callers that already know the coordinates. With loadCache set, a cache under
     * an hour old answers at once. Otherwise, a running request makes the listener wait in
     * runnable, and with none running a new request starts. Unlike fetchWeatherFromWidget, it does
     * no network or location check and passes city into every result.
     */
    fun fetchWeather(
        context: Context,
        loadCache: Boolean,
        latitude: Double,
        longitude: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if (loadCache) {
            val cached = getCachedWeather(context)
            if (cached != null && isCacheValid(cached)) {
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherResult.Success(cached, fromCache = true, city))
                }
                return
            }
        }

        // A request is already running; answer from the cache once it finishes
        if (loadingWeatherApi) {
            // Only one waiting listener is kept, and a later call replaces an earlier one. If the
            // refreshed cache is an hour old or more, this listener receives no result. It is woken
            // once: running it clears it.
            runnable = Runnable {
                runnable = null
                val freshCache = getCachedWeather(context)
                if (freshCache != null) {
                    if (isCacheValid(freshCache)) {
                        AppExecutors.executeOnMainThread {
                            listener.onResult(
                                WeatherResult.Success(
                                    freshCache,
                                    fromCache = true,
                                    city
                                )
                            )
                        }
                    }
                } else {
                    listener.onResult(WeatherResult.Error("Failed"))
                }
            }
            return
        }

        // Reached when loadCache is false, when the cache is missing or an hour old or more, and
        // when no request is marked as running.
        fetchWeatherFromApi(context, latitude, longitude, source, city, listener)
    }
}
