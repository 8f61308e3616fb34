package com.welrovan.smart.android.beta.weather.util

import com.welrovan.smart.android.beta.weather.models.OneCallResults
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The weather server (current weather by coordinates) and the key server (a replacement key).
 */
interface APIService {

    @GET("weather")
    fun getCurrentWeatherByLatLng(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("units") units: String,
        @Query("appid") appid: String
    ): Call<OneCallResults>

    /** The key server's answer: {"key": "<encoded key>"}. */
    @get:GET("key")
    val alternateKey: Call<ResponseBody>

    companion object {
        /** System property naming another weather server (base URL ending in "/"). */
        const val WEATHER_URL_PROPERTY = "welrovan.weather.url"

        /** System property naming another key server (base URL ending in "/"). */
        const val KEY_URL_PROPERTY = "welrovan.weatherkey.url"

        /** The key server used unless KEY_URL_PROPERTY names another one. */
        const val DEFAULT_KEY_URL = "https://weather-keys.example/"

        /** Base URL of the key server. */
        val KEY_URL: String
            get() = System.getProperty(KEY_URL_PROPERTY).takeUnless { it.isNullOrEmpty() } ?: DEFAULT_KEY_URL

        /** The weather server's base URL: the one set by WEATHER_URL_PROPERTY, else the given one. */
        fun weatherUrl(defaultUrl: String): String =
            System.getProperty(WEATHER_URL_PROPERTY).takeUnless { it.isNullOrEmpty() } ?: defaultUrl
    }
}
