package com.welrovan.smart.android.beta.weather.common

import android.content.Context

/**
 * Weather settings kept in prefs "Weather": whether the device location is used, and when the
 * weather was last updated.
 */
object WeatherPreference {
    private const val USE_LOCATION = "use_location"
    private const val LAST_UPDATE_TIME = "last_update_time"

    @JvmStatic
    fun isUseLocationEnabled(context: Context): Boolean =
        WeatherApi.getWeatherPrefs(context).getBoolean(USE_LOCATION, true)

    @JvmStatic
    fun setUseLocationEnabled(context: Context, enabled: Boolean) {
        WeatherApi.getWeatherPrefs(context).edit().putBoolean(USE_LOCATION, enabled).apply()
    }

    @JvmStatic
    fun saveLastUpdateTimeMillis(context: Context) {
        WeatherApi.getWeatherPrefs(context).edit()
            .putLong(LAST_UPDATE_TIME, System.currentTimeMillis()).apply()
    }
}
