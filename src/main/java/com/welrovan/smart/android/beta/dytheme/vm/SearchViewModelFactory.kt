/*
 * Builds SearchViewModel instances for a ViewModelProvider, giving each one the repository this
 * factory was made with.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welrovan.smart.android.beta.dytheme.repository.IDyRepository

/** Makes a SearchViewModel over the given repository. */
class SearchViewModelFactory<T>(private val repository: IDyRepository<T>) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted: every request gets a new SearchViewModel, cast to the requested
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = SearchViewModel(repository) as VM
}
