package com.quanetec.app.ui.zone

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import com.quanetec.app.data.Zone
import com.quanetec.app.data.ZoneVertex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the zone editor: list of zones, the selected zone's polygon, create/rename/
 * delete/activate, and saving an edited polygon. Talks straight to the [TipperRepository].
 */
class ZoneEditorViewModel : ViewModel() {

    private val repo: TipperRepository = ServiceLocator.repository

    /** All zones. */
    val zones: StateFlow<List<Zone>> = repo.zones()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The active zone, or null when there is none. */
    val activeZone: StateFlow<Zone?> = repo.activeZone()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Null means no zone is selected; [selected] then emits (null, empty) without querying the
     * repository.
     */
    private val _selectedId = MutableStateFlow<Long?>(null)
    val selectedId: StateFlow<Long?> = _selectedId.asStateFlow()

    /** The selected zone id paired with its vertices; (null, empty) when no zone is selected. */
    val selected: StateFlow<Pair<Long?, List<ZoneVertex>>> = _selectedId
        .flatMapLatest { id ->
            if (id == null) flowOf(Pair<Long?, List<ZoneVertex>>(null, emptyList()))
            else repo.verticesForZone(id).map { Pair<Long?, List<ZoneVertex>>(id, it) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Pair(null, emptyList()))

    fun select(id: Long) {
        // No check that the id exists; an unknown id yields whatever the repository emits for it.
        _selectedId.value = id
    }

    /** Create a new zone and select it. */
    fun createZone(name: String) {
        // Runs in viewModelScope, so a create still pending when the ViewModel is cleared is
        // cancelled and nothing gets selected.
        viewModelScope.launch {
            val id = repo.createZone(name)
            // Set after the insert returns, so [selected] switches to the new zone once its id
            // exists.
            _selectedId.value = id
        }
    }

    fun rename(id: Long, name: String) {
        viewModelScope.launch { repo.renameZone(id, name) }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            repo.deleteZone(id)
            // Clears the selection only after the delete has finished, so [selected] stops
            // observing the deleted zone's vertices; a different selection made meanwhile is kept.
            if (_selectedId.value == id) _selectedId.value = null
        }
    }

    fun setActive(id: Long) {
        viewModelScope.launch { repo.setActiveZone(id) }
    }

    /** Replace [zoneId]'s polygon with the given vertices. */
    fun saveVertices(zoneId: Long, points: List<Pair<Double, Double>>) {
        // Replaces the polygon rather than appending; an empty list leaves the zone with no
        // vertices.
        viewModelScope.launch { repo.saveZoneVertices(zoneId, points) }
    }
}
