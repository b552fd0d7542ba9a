/*
 * Holds the home screen's search text and exposes the matching addresses and a review badge count
 * as state flows, sending warn-flag changes and deletions to the repository in coroutines. Each
 * query change restarts the address lookup.
 */
package com.quanetec.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.AddressWithStats
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.common.reviewBadgeFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val repo = ServiceLocator.repository

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * flatMapLatest drops the previous query's stream whenever the text changes, and "  " reaches
     * the repository as "". Upstream stays collected for 5 seconds after the last subscriber
     * leaves.
     */
    val addresses: StateFlow<List<AddressWithStats>> = _query
        .flatMapLatest { repo.addresses(it.trim()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val reviewCount: StateFlow<Int> = reviewBadgeFlow(repo)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    fun onQueryChange(value: String) { _query.value = value }

    fun setWarnOnOffer(id: Long, warn: Boolean) {
        viewModelScope.launch { repo.setWarnOnOffer(id, warn) }
    }

    fun deleteAddress(id: Long) {
        viewModelScope.launch { repo.deleteAddress(id) }
    }
}
