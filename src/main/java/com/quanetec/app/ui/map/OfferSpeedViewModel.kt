package com.quanetec.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.OfferRate
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import com.quanetec.app.data.WaitAttribution
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.WaitStays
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
import java.util.Calendar
import kotlin.math.ln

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

/** The colour pooling's pull, in would-be offers of its size (see [colourSecondsPerOffer]). */
internal const val COLOUR_PRIOR_OFFERS = 4.0

/**
 * The colour an area shows: `(seconds + m × k) / (events + k)` — a grid cell's own
 * seconds-per-offer pulled toward the city's typical seconds-per-offer `m` by `k` prior
 * offers, so a thin cell doesn't take its colour from a single long wait.
 *
 * Without [mu] (or without prior weight) the cell colours from its own rate, and a cell
 * with no events gives 0.
 */
internal fun colourSecondsPerOffer(
    exposureSeconds: Double,
    events: Double,
    mu: Double?,
    priorOffers: Double = COLOUR_PRIOR_OFFERS,
): Double =
    when {
        // With a mean, even a cell with zero events gets a finite colour; e.g. 600 s and 1 event
        // with μ=300, k=4 gives (600+1200)/5 = 360.
        mu != null && priorOffers > 0.0 -> (exposureSeconds + mu * priorOffers) / (events + priorOffers)
        // Reached only without μ or prior weight; the events guard keeps the division away from
        // zero.
        events > 0 -> exposureSeconds / events
        else -> 0.0
    }

/**
 * Bins the wait samples that fall in [dayPart] into grid cells by their waiting-position
 * trail. Every sample's trail is attributed by [WaitAttribution] and the resulting legs are
 * placed into cells by [WaitStays].
 *
 * `measured` cells rate by [OfferRate] seconds-per-offer and also carry the pooled
 * seconds-per-offer that sets their map colour; `dead` cells hold no event but were waited in
 * for at least ln(10) typical offer waits. Event-less cells below that are only counted.
 */
internal fun binToAreas(
    samples: List<WaitSample>,
    trails: Map<Long, List<WaitPosition>>,
    dayPart: DayPart,
): WaitAreas {
    // Hour is read in the device's default time zone, so a sample's day part follows the phone's
    // current zone, not where it was captured.
    val kept = samples.filter { dayPart.matches(hourOf(it.capturedAt)) }
    // Grid cell → every stay the kept samples contributed there.
    val visits = HashMap<Pair<Int, Int>, MutableList<Visit>>()
    var unmappedSamples = 0
    var noStaySamples = 0
    var unlocatedSamples = 0
    for (s in kept) {
        // A sample without a stored trail is still attributed with an empty trail rather than
        // skipped.
        val legs = WaitAttribution.attribute(s, trails[s.id].orEmpty())
        val placement = WaitStays.keptVisits(s, legs, cellOf = ::cellOf)
        when (placement.outcome) {
            WaitStays.Outcome.PLACED -> {
                placement.visits.forEach { v ->
                    visits.getOrPut(v.cell) { ArrayList() } +=
                        Visit(v.latitude, v.longitude, v.seconds, v.isOfferCell && s.waitSeconds > 0)
                }
            }
            // Each non-placed outcome is counted exactly once, so the counters plus placed samples
            // account for every kept sample.
            WaitStays.Outcome.NO_STAY -> noStaySamples++
            // No trail and no start fix: this record never takes a dot.
            WaitStays.Outcome.NO_TRAIL ->
                if (s.latitude == null || s.longitude == null) unlocatedSamples++ else unmappedSamples++
            WaitStays.Outcome.NOT_CHOSEN -> unmappedSamples++
            // Never seen parked: counted only in trackedSamples, which the never-parked empty
            // state reads.
            WaitStays.Outcome.NEVER_PARKED -> Unit
        }
    }

    // The city's typical seconds per offer — the μ the colour pools toward and the scale a
    // dead cell is judged against. Null when no wait anywhere ended in an offer.
    val offerSeconds = OfferRate.meanSecondsPerOffer(
        kept.sumOf { it.waitSeconds.toDouble() },
        kept.count { !it.endedWhileWaiting && it.waitSeconds > 0 },
    )

    val measured = mutableListOf<AreaWait>()
    val dead = mutableListOf<AreaWait>()
    var thin = 0
    // Lat and lng are the plain mean of the visit positions, so the dot sits at the centre of
    // where waits happened, not at the cell corner.
    visits.forEach { (_, list) ->
        val lat = list.sumOf { it.latitude } / list.size
        val lng = list.sumOf { it.longitude } / list.size
        val seconds = list.sumOf { it.seconds }
        val predictedEvents = list.count { it.isEvent }
        // Null when the cell has no event; that is what routes a cell into dead or thin.
        val rate = OfferRate.meanSecondsPerOffer(seconds.toDouble(), predictedEvents)
        if (rate != null) {
            // The cell's own rate, plus the colour pooled toward the city's typical
            // seconds-per-offer ([colourSecondsPerOffer]).
            measured += AreaWait(
                lat, lng, avgWaitSeconds = Math.round(rate).toInt(),
                samples = list.size,
                kind = AreaKind.MEASURED,
                censored = list.size - predictedEvents, exposureSeconds = seconds,
                events = predictedEvents,
                colourSeconds =
                    Math.round(colourSecondsPerOffer(seconds.toDouble(), predictedEvents.toDouble(), offerSeconds)).toInt(),
            )
        } else if (offerSeconds != null && seconds.toDouble() >= offerSeconds * ln(10.0)) {
            // No event here although the cell was waited in for at least ln(10) typical offer
            // waits — reported as a dead-end zone.
            dead += AreaWait(
                lat, lng,
                avgWaitSeconds = Math.round(seconds.toDouble() / list.size).toInt(),
                samples = list.size,
                kind = AreaKind.DEAD,
                censored = list.size, exposureSeconds = seconds,
            )
        } else thin++
    }
    // Argument order must follow the WaitAreas constructor: thin cells land in thinDeadAreas and
    // offerSeconds in typicalOfferWaitSeconds.
    return WaitAreas(measured, dead, unmappedSamples, noStaySamples, thin, offerSeconds, kept.size, unlocatedSamples)
}

/** ~550m grid cells (north–south). */
internal const val CELL_DEG = 0.005

/**
 * floor, not truncation, so cells just south of the equator or west of Greenwich don't merge with
 * their neighbours at index 0.
 */
internal fun cellOf(lat: Double, lng: Double): Pair<Int, Int> =
    Math.floor(lat / CELL_DEG).toInt() to Math.floor(lng / CELL_DEG).toInt()

private fun hourOf(epochMs: Long): Int =
    Calendar.getInstance().apply { timeInMillis = epochMs }
        .get(Calendar.HOUR_OF_DAY)

/** Heat weight for one area (1 = cold/fast, 0 = hot/slow). */
internal fun areaHeatWeight(area: AreaWait, scale: HeatScale): Float = (1f - scale.rel(area.colourSeconds.toFloat()))
