/*
 * Holds the state for one address's history screen. A single address id, set by load, drives the
 * address and entries streams through flatMapLatest, so changing the id drops the previous
 * queries. Stack sizes come from the repository without reference to the id. Writes are repository
 * calls launched in viewModelScope. The address edits use the current id, which is 0 until load
 * runs.
 */
package com.quanetec.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.AddressWithStats
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipEntry
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** History is per-address. */
class HistoryViewModel : ViewModel() {

    internal val repo: TipperRepository = ServiceLocator.repository

    /** 0 until [load] is called. */
    private val addressId = MutableStateFlow(0L)

    /**
     * WhileSubscribed(5000) keeps the query alive for five seconds after the last collector
     * leaves, so a short resubscribe reuses it; the value is null until the first emission.
     */
    val address: StateFlow<AddressWithStats?> =
        addressId.flatMapLatest { repo.addressWithStats(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val entries: StateFlow<List<TipEntry>> =
        addressId.flatMapLatest { repo.entries(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val stackSizes: StateFlow<Map<Long, Int>> = repo.stackSizes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    fun load(id: Long) {
        addressId.value = id
    }

    fun deleteEntry(id: Long) {
        viewModelScope.launch { repo.deleteEntry(id) }
    }

    // Saving an edit is an in-flight DB write; the latch prevents a double-tap saving
    // twice.
    private val _savingDelivery = MutableStateFlow(false)
    val savingDelivery: StateFlow<Boolean> = _savingDelivery

    private val _deliveryError = MutableStateFlow<String?>(null)
    val deliveryError: StateFlow<String?> = _deliveryError

    fun startDeliveryEdit() {
        _deliveryError.value = null
    }

    /**
     * Nulls are passed to the repository unchanged, and onSaved runs only after updateEntryMoney
     * returns without throwing.
     */
    fun editDelivery(id: Long, tip: Int?, base: Int?, peak: Int?, onSaved: () -> Unit) {
        // Latched: ignore a second tap while a save is in flight.
        if (_savingDelivery.value) return
        // The flag is set before launching, so a second call made before the coroutine starts is
        // already rejected.
        _savingDelivery.value = true
        _deliveryError.value = null
        viewModelScope.launch {
            try {
                repo.updateEntryMoney(id, tip, base, peak)
                onSaved()
            } catch (e: CancellationException) {
                // Cancellation must propagate, not be mistaken for a DB write failure.
                throw e
            } catch (e: Exception) {
                _deliveryError.value = "Couldn't save. Your changes are still here."
            } finally {
                // This runs on success, failure and cancellation alike, so the latch cannot stay
                // stuck on.
                _savingDelivery.value = false
            }
        }
    }

    fun editAddress(newDisplay: String) {
        // addressId.value is read when the coroutine runs, not when this method is called.
        viewModelScope.launch { repo.updateAddressText(addressId.value, newDisplay) }
    }

    fun editMeta(note: String?, tags: String?) {
        viewModelScope.launch { repo.updateAddressMeta(addressId.value, note, tags) }
    }

    fun setWarnOnOffer(warn: Boolean) {
        viewModelScope.launch { repo.setWarnOnOffer(addressId.value, warn) }
    }
}
