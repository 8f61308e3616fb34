package com.welrovan.smart.android.beta.dytheme.utils

/**
 * Pacing of native ad loads per placement id: no new load while one is running, 2 minutes after a
 * load, 5 minutes after an error.
 */
object AdHelper {
    private const val LOADED_WAIT = 120_000L
    private const val ERROR_WAIT = 300_000L

    private val loading = mutableSetOf<String>()
    private val loadedAt = mutableMapOf<String, Long>()
    private val errorAt = mutableMapOf<String, Long>()

    @Synchronized
    fun shouldShowAdMobNative(id: String): Boolean {
        if (id in loading) return false
        val now = System.currentTimeMillis()
        errorAt[id]?.let { return now - it > ERROR_WAIT }
        loadedAt[id]?.let { return now - it > LOADED_WAIT }
        return true
    }

    @Synchronized
    fun setAdMobNativeLoading(id: String) {
        loading.add(id)
    }

    @Synchronized
    fun setAdMobNativeLoaded(id: String) {
        loading.remove(id)
        errorAt.remove(id)
        loadedAt[id] = System.currentTimeMillis()
    }

    @Synchronized
    fun setAdMobNativeError(id: String) {
        loading.remove(id)
        errorAt[id] = System.currentTimeMillis()
    }
}
