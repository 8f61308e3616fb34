package com.welrovan.smart.android.beta.weather.common

import android.content.Context
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of the key server: the replacement key ({"key": ...}) is stored as it comes (encoded)
 * in prefs Weather.sample, then handed to the callback; null when there is none.
 */
class AlternateApiKeyCallback(
    private val callback: (String?) -> Unit,
    private val context: Context
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        var key: String? = null
        try {
            val text = response.body()?.string()
            if (response.isSuccessful && !text.isNullOrEmpty()) {
                key = JSONObject(text).optString("key", "").takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (key != null) {
            WeatherApi.getWeatherPrefs(context).edit().putString("sample", key).commit()
        }
        callback(key)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        callback(null)
    }
}
