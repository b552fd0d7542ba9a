package com.quanetec.app.ui.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.GeoResult
import com.quanetec.app.data.ManualMoneyInput
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The manual delivery form. [tipped] is yes / no / unknown (null). */
data class LogUiState(
    val address: String = "",
    val picked: GeoResult? = null,
    val suggestions: List<GeoResult> = emptyList(),
    val tipped: Boolean? = null,
    val tipText: String = "",
    val baseText: String = "",
    val peakText: String = "",
    val store: String = "",
    val note: String = "",
    val error: String? = null,
    val saving: Boolean = false,
) {
    /** The first problem that keeps the form from saving, or null. A tipped delivery needs its amount. */
    fun formError(): String? = when {
        address.isBlank() -> "Enter the address."
        tipped == true && tipText.isBlank() -> "Enter the tip amount."
        else -> listOf(tipText.takeIf { tipped == true }.orEmpty(), baseText, peakText)
            .firstNotNullOfOrNull { ManualMoneyInput.entryError(it) }
    }
}

/** Logs one delivery by hand with [TipperRepository.logDelivery]. */
class LogViewModel : ViewModel() {
    private val repo: TipperRepository = ServiceLocator.repository

    private val _state = MutableStateFlow(LogUiState())
    val state: StateFlow<LogUiState> = _state.asStateFlow()

    private var lookup: Job? = null

    /** Typing clears a picked suggestion and looks up new ones after a short pause. */
    fun onAddressChange(value: String) {
        _state.update { it.copy(address = value, picked = null, error = null) }
        lookup?.cancel()
        if (value.trim().length < 3) {
            _state.update { it.copy(suggestions = emptyList()) }
            return
        }
        lookup = viewModelScope.launch {
            delay(400)
            val found = try { repo.suggestAddresses(value.trim()) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            _state.update { it.copy(suggestions = found) }
        }
    }

    fun pick(result: GeoResult) {
        lookup?.cancel()
        _state.update { it.copy(address = result.displayAddress, picked = result, suggestions = emptyList(), error = null) }
    }

    fun update(change: (LogUiState) -> LogUiState) {
        _state.update { change(it).copy(error = null) }
    }

    fun save(onSaved: () -> Unit) {
        val s = _state.value
        if (s.saving) return
        s.formError()?.let { error -> _state.update { it.copy(error = error) }; return }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                repo.logDelivery(
                    displayAddress = s.address,
                    latitude = s.picked?.latitude,
                    longitude = s.picked?.longitude,
                    tipped = s.tipped,
                    tipAmountCents = if (s.tipped == true) ManualMoneyInput.parseToCents(s.tipText) else null,
                    note = s.note,
                    timestamp = System.currentTimeMillis(),
                    baseCents = ManualMoneyInput.parseToCents(s.baseText),
                    peakCents = ManualMoneyInput.parseToCents(s.peakText),
                    storeName = s.store,
                )
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = "Couldn't save. Your entry is still here.") }
            } finally {
                _state.update { it.copy(saving = false) }
            }
        }
    }
}
