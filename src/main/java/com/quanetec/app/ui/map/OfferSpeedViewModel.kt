package com.quanetec.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Estado compartilhado do "mapa de área": alimenta as áreas de espera e as listas de
 * ofertas. Os dois filtros configuráveis: TimeWindow (janela de tempo) e DayPart (turno).
 * O binning em células roda em Dispatchers.Default.
 */
class OfferSpeedViewModel : ViewModel() {

    /**
     * This is read once when the ViewModel is built. Changing ServiceLocator.repository later does
     * not affect this instance.
     */
    private val repo: TipperRepository = ServiceLocator.repository

    /**
     * Changing either filter restarts every flow below. All four share these two StateFlows, so
     * they always use the same window and day part.
     */
    private val _window = MutableStateFlow(TimeWindow.MONTH)
    val window: StateFlow<TimeWindow> = _window.asStateFlow()
    /**
     * A StateFlow ignores a value equal to the current one, so setting the same window again
     * causes no new query.
     */
    fun setWindow(window: TimeWindow) { _window.value = window }

    /**
     * DayPart.ALL is the default, so no offer is filtered out by hour until the user picks a day
     * part.
     */
    private val _dayPart = MutableStateFlow(DayPart.ALL)
    val dayPart: StateFlow<DayPart> = _dayPart.asStateFlow()
    fun setDayPart(dayPart: DayPart) { _dayPart.value = dayPart }

    /** Áreas onde se fica parado: amostras + posições → bins, filtrados pelo turno. */
    val areas: StateFlow<WaitAreas?> = combine(_window, _dayPart) { w, p -> w to p }
        .flatMapLatest { (w, p) ->
            val since = w.sinceMillis()
            // Both flows must emit once before the first WaitAreas is built, and a new emission
            // from either one rebuilds it. When the window or the day part changes, flatMapLatest
            // cancels the running combine and queries again from the new start time.
            combine(repo.waitSamplesSince(since), repo.waitPositionsSince(since)) { samples, positions ->
                binToAreas(samples, positions, p)
            }
        }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Ofertas em espera, filtradas por janela + turno. */
    val waitingOffers: StateFlow<List<OfferCapture>?> = combine(_window, _dayPart) { w, p -> w to p }
        .flatMapLatest { (w, p) ->
            repo.waitingOffersSince(w.sinceMillis(), 4.0)
                .map { offers -> offers.filter { p.matches(hourOf(it.capturedAt)) } }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** DIRIGINDO (deslocamento), filtradas por janela + turno. */
    val drivingOffers: StateFlow<List<OfferCapture>?> = combine(_window, _dayPart) { w, p -> w to p }
        .flatMapLatest { (w, p) ->
            repo.drivingOffersSince(w.sinceMillis(), 4.0)
                .map { offers -> offers.filter { p.matches(hourOf(it.capturedAt)) } }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Ofertas com velocidade desconhecida, filtradas por janela + turno. */
    val unknownOffers: StateFlow<List<OfferCapture>?> = combine(_window, _dayPart) { w, p -> w to p }
        .flatMapLatest { (w, p) ->
            repo.unknownSpeedOffersSince(w.sinceMillis())
                .map { offers -> offers.filter { p.matches(hourOf(it.capturedAt)) } }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

}
