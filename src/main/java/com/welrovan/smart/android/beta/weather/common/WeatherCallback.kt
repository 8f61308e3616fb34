package com.welrovan.smart.android.beta.weather.common

import android.content.Context
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.weather.models.OneCallResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of one weather request: a good answer is cached and handed to the listener (and to a
 * caller parked in WeatherApi.runnable once the cache is written); an error code or a failure
 * goes to WeatherApi's error handling (key rotation on 401/429, else the cache).
 */
class WeatherCallback(
    private val context: Context,
    private val latitude: Double,
    private val longitude: Double,
    private val source: String,
    private val city: String?,
    private val listener: WeatherApi.WeatherListener
) : Callback<OneCallResults> {

    override fun onResponse(call: Call<OneCallResults>, response: Response<OneCallResults>) {
        val body = response.body()
        WeatherApi.loadingWeatherApi = false
        if (response.isSuccessful && body != null) {
            WeatherApi.cacheWeatherData(context, body)
            AppExecutors.executeOnMainThread {
                listener.onResult(WeatherApi.WeatherResult.Success(body, false, city))
            }
            // The disk thread runs in order, so the cache is written when this runs.
            AppExecutors.executeOnIoThread {
                AppExecutors.executeOnMainThread { WeatherApi.runnable?.run() }
            }
        } else {
            WeatherApi.handleApiError(context, response.code(), latitude, longitude, source, city, listener)
        }
    }

    override fun onFailure(call: Call<OneCallResults>, t: Throwable) {
        WeatherApi.loadingWeatherApi = false
        WeatherApi.handleApiFailure(context, t, latitude, longitude, source, city, listener)
    }
}
