package com.welrovan.smart.android.beta.weather.models

/**
 * The weather server's current-weather answer (read and written with Gson, also as the cache).
 * dt is the time of the data in seconds.
 */
data class OneCallResults(
    var dt: Long = 0,
    var name: String? = null,
    var timezone: Int = 0,
    var coord: Coord? = null,
    var main: Main? = null,
    var weather: List<Weather>? = null,
    var wind: Wind? = null,
    var sys: Sys? = null
) {
    data class Coord(var lat: Double = 0.0, var lon: Double = 0.0)

    data class Main(
        var temp: Double = 0.0,
        var feels_like: Double = 0.0,
        var temp_min: Double = 0.0,
        var temp_max: Double = 0.0,
        var humidity: Int = 0,
        var pressure: Int = 0
    )

    data class Weather(
        var id: Int = 0,
        var main: String? = null,
        var description: String? = null,
        var icon: String? = null
    )

    data class Wind(var speed: Double = 0.0, var deg: Int = 0)

    data class Sys(var country: String? = null, var sunrise: Long = 0, var sunset: Long = 0)
}
