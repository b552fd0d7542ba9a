package com.quanetec.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.MapPoint
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the selected time window and exposes the map points for it; the repository is taken from
 * ServiceLocator once per instance.
 */
class HeatmapViewModel : ViewModel() {
    private val repo: TipperRepository = ServiceLocator.repository

    /**
     * Starts at ALL, so the first subscription shows every point until setWindow narrows it.
     */
    private val _window = MutableStateFlow(TimeWindow.ALL)
    val window: StateFlow<TimeWindow> = _window.asStateFlow()

    /** Observes mapPoints(windowStart) live; re-subscribes to the repository on every
     *  window change. Null until the first emission. */
    val points: StateFlow<List<MapPoint>?> =
        _window.flatMapLatest { repo.mapPoints(it.sinceMillis()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Runs once per ViewModel instance, not on each window change or resubscription.
     */
    init {
        // Opening the map backfills street addresses for pins that don't have one yet.
        viewModelScope.launch { repo.geocodeMissingAddresses() }
    }

    /**
     * Setting the same window again emits nothing, since StateFlow skips equal values.
     */
    fun setWindow(window: TimeWindow) { _window.value = window }
}
