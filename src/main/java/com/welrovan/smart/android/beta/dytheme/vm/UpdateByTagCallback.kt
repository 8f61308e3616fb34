package com.welrovan.smart.android.beta.dytheme.vm

// Publishes the loaded items, reports whether any were found and ends the loading state.
fun <T> SearchViewModel<T>.updateByTagCallback(value: List<T>, listener: (Boolean) -> Unit) {
    items.postValue(value)
    // An empty list reports false; the listener runs now, while posted values arrive later.
    listener(value.isNotEmpty())
    loadingState.postValue(false)
}
