/*
 * Shows the current weather with its place, details and last-update time. onCreate binds the
 * cached result at once. Each onResume then asks WeatherApi for data, forcing a server call when
 * the shared isWeatherChanged flag was set. The callback binds a successful answer or writes the
 * error message into the update line. The location button shows while no location permission is
 * granted; a grant turns on location use in WeatherPreference and forces a reload.
 */
package com.welrovan.smart.android.beta.weather

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.welrovan.smart.android.beta.snakegame.R
import com.welrovan.smart.android.beta.weather.common.WeatherApi
import com.welrovan.smart.android.beta.weather.common.WeatherPreference
import com.welrovan.smart.android.beta.weather.models.OneCallResults
import java.util.Date
import kotlin.math.roundToInt

/**
 * Current weather for the device's location when it may be used, else for the stored or
 * IP-derived place. Answered from the one-hour cache or the weather server.
 */
class WeatherActivity : Activity() {

    companion object {
        /** Set by settings and the permissions screen; the next resume then asks the server. */
        @JvmField
        var isWeatherChanged: Boolean = false

        private const val SOURCE = "WeatherActivity"
        /**
         * The request code that onRequestPermissionsResult checks, so it reacts only to this
         * screen's own request.
         */
        private const val REQUEST_LOCATION = 985

        /** The temperature as the server gives it (units IMPERIAL), e.g. "72°F". */
        @JvmStatic
        fun formatTemp(context: Context, data: OneCallResults): String {
            // Returns empty text when the answer has no main block or no temperature; otherwise
            // the value is rounded, so 71.6 shows as 72.
            val temp = data.main?.temp ?: return ""
            return context.getString(R.string.weather_temp_format, temp.roundToInt())
        }
    }

    private lateinit var tvCity: TextView
    private lateinit var tvTemp: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDetails: TextView
    private lateinit var tvUpdated: TextView
    private lateinit var btnLocation: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)
        tvCity = findViewById(R.id.weather_city)
        tvTemp = findViewById(R.id.weather_temp)
        tvDesc = findViewById(R.id.weather_desc)
        tvDetails = findViewById(R.id.weather_details)
        tvUpdated = findViewById(R.id.weather_updated)
        btnLocation = findViewById(R.id.weather_use_location)
        progress = findViewById(R.id.weather_progress)
        findViewById<View>(R.id.weather_back).setOnClickListener { finish() }
        findViewById<View>(R.id.weather_refresh).setOnClickListener { load(true) }
        btnLocation.setOnClickListener { requestLocation() }
        // The cached weather shows at once, whatever its age, until the answer comes.
        WeatherApi.getCachedResult(this, true)?.let { bind(it, null, true) }
    }

    override fun onResume() {
        super.onResume()
        btnLocation.visibility = if (hasLocationPermission()) View.GONE else View.VISIBLE
        // The flag is read and cleared together, so one change forces exactly one server call.
        val force = isWeatherChanged
        isWeatherChanged = false
        load(force)
    }

    /**
     * Either fine or coarse access is enough.
     */
    private fun hasLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestLocation() {
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_LOCATION
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        // A grant of coarse access alone also counts.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            WeatherPreference.setUseLocationEnabled(this, true)
            btnLocation.visibility = View.GONE
            load(true)
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            tvDesc.setText(R.string.weather_location_denied)
        }
    }

    private fun load(force: Boolean) {
        progress.visibility = View.VISIBLE
        // Location is used only when the preference is on and a permission is still granted, so
        // revoking the permission in system settings turns location off for this call.
        val useLocation = WeatherPreference.isUseLocationEnabled(this) && hasLocationPermission()
        val city = WeatherApi.getWeatherPrefs(this).getString("city", null)
        WeatherApi.fetchWeatherFromWidget(this, useLocation, force, SOURCE, city,
            object : WeatherApi.WeatherListener {
                override fun onResult(result: WeatherApi.WeatherResult) {
                    // An answer may arrive after the screen has closed; its views are then left
                    // alone.
                    if (isFinishing || isDestroyed) return
                    progress.visibility = View.GONE
                    when (result) {
                        is WeatherApi.WeatherResult.Success -> bind(result.data, result.city, result.fromCache)
                        is WeatherApi.WeatherResult.Error -> tvUpdated.text = result.message
                    }
                }
            })
    }

    private fun bind(data: OneCallResults, city: String?, fromCache: Boolean) {
        // The place falls back from the city in the answer, to the name in the data, to the stored
        // city, and finally to a fixed unknown-place text.
        val place = city ?: data.name ?: WeatherApi.getWeatherPrefs(this).getString("city", null)
        tvCity.text = place ?: getString(R.string.weather_unknown_place)
        tvTemp.text = formatTemp(this, data)
        val weather = data.weather?.firstOrNull()
        // Prefers the detailed description of the first weather entry, else its short main text.
        tvDesc.text = weather?.description ?: weather?.main ?: ""
        val main = data.main
        // The details line needs the main block; a missing wind block counts as speed 0.
        tvDetails.text = if (main != null) {
            getString(
                R.string.weather_details_format,
                main.feels_like.roundToInt(), main.humidity, (data.wind?.speed ?: 0.0).roundToInt()
            )
        } else ""
        // dt is in seconds; multiplying by 1000L turns it into the milliseconds Date expects, in
        // Long arithmetic.
        val time = DateFormat.getTimeFormat(this).format(Date(data.dt * 1000L))
        // The cached variant of the text marks an answer that was served from the cache instead of
        // fresh from the server.
        tvUpdated.text = getString(
            if (fromCache) R.string.weather_updated_cached else R.string.weather_updated, time
        )
    }
}
