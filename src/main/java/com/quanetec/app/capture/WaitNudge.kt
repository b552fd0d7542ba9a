package com.quanetec.app.capture

import com.quanetec.app.data.WaitAttribution
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.WaitStays
import com.quanetec.app.ui.map.AreaWait
import com.quanetec.app.ui.map.cellOf
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Suggests moving on once the time spent at the current spot reaches a
 * multiple of that area's average wait. Fires at most once until [clear].
 */
class WaitNudge {

    /** Minutes waited at this spot and the area's usual wait, in minutes. */
    data class Advice(val elapsedMin: Int, val usualMin: Int)

    /**
     * This is written by onLookup and read in adviceFor. Null means no lookup has finished since
     * the last clear, and then no advice is given.
     */
    @Volatile private var areas: List<AreaWait>? = null
    private var haveLooked = false
    private var fired = false
    private var matched: AreaWait? = null
    private var matchedAgainst: List<AreaWait>? = null
    private var matchedCell: Pair<Int, Int>? = null

    fun begin() = clear()

    /** True only on the first call since the last [clear]; the caller then performs the lookup. */
    fun needsLookup(): Boolean {
        if (haveLooked) return false
        haveLooked = true
        return true
    }

    /**
     * Keeps only areas with at least [NUDGE_MIN_OFFERS] events and a positive
     * average wait; null is treated as an empty list.
     */
    fun onLookup(measured: List<AreaWait>?) {
        // Areas with too few events or a zero average are dropped, so neither can match. A zero
        // average would also make the threshold pass at once.
        areas = (measured ?: emptyList()).filter { it.events >= NUDGE_MIN_OFFERS && it.avgWaitSeconds > 0 }
    }

    /**
     * Returns advice once the seconds from [secondsHere] reach
     * [NUDGE_ELAPSED_MULTIPLE] times the matched area's average wait, while
     * [reading] is parked and chosen. [secondsHere] is only invoked when an
     * area matches the reading's cell.
     */
    fun adviceFor(reading: Reading?, secondsHere: () -> Int): Advice? {
        if (fired) return null
        val areas = areas ?: return null
        // An unknown speed counts as moving, so a fix without speed never yields advice.
        if (reading == null || !reading.parkedAndChosen) return null
        // Re-match only when the cell or the area list has changed.
        val cell = cellOf(reading.latitude, reading.longitude)
        // The identity check (!==) works because onLookup always builds a new list. A fresh lookup
        // therefore forces a re-match even when the cell is unchanged.
        if (cell != matchedCell || areas !== matchedAgainst) {
            matchedCell = cell
            matchedAgainst = areas
            matched = areaAt(areas, reading.latitude, reading.longitude)
        }
        val here = matched ?: return null
        val elapsed = secondsHere()
        // Advice fires once elapsed reaches about 2.3 times the average wait. For a 300 s average
        // the threshold is about 690.8 s, so 691 s qualifies.
        if (elapsed < NUDGE_ELAPSED_MULTIPLE * here.avgWaitSeconds) return null
        val elapsedMin = elapsed / 60
        // The average is rounded to the nearest minute while elapsed is truncated. So 150 s shows
        // as 3 min and 179 s elapsed as 2 min.
        val usualMin = (here.avgWaitSeconds / 60.0).roundToInt()
        // A sub-minute average rounds to 0 and would print as "0 min" in the message. Returning
        // here also leaves fired false, so a later call can still produce advice.
        if (usualMin < 1 || elapsedMin < 1) return null
        fired = true
        return Advice(elapsedMin, usualMin)
    }

    fun clear() {
        haveLooked = false; areas = null; matchedAgainst = null; matchedCell = null; matched = null; fired = false
    }

    /** A position fix; [chosen] together with a known speed below 4 m/s counts as parked. */
    data class Reading(
        val latitude: Double,
        val longitude: Double,
        val speedMps: Double?,
        val chosen: Boolean,
    ) {
        /** Chosen and moving slower than 4 m/s. */
        val parkedAndChosen: Boolean get() = chosen && (speedMps ?: Double.MAX_VALUE) < 4.0
    }

    companion object {
        /** Minimum events an area needs before it is considered. */
        const val NUDGE_MIN_OFFERS = 4

        /**
         * Multiple (ln 10) of the area's average wait that the time at the
         * spot must reach before advice is given.
         */
        const val NUDGE_ELAPSED_MULTIPLE = 2.302585092994046

        private const val EARTH_RADIUS_M = 6_371_000.0

        /** The message shown for [a]. */
        fun line(a: Advice): String =
            "${a.elapsedMin} min at this spot — usually about ${a.usualMin} here. " +
                "Might be worth trying somewhere else."

        /**
         * Seconds spent in the cell of ([latitude], [longitude]) according to
         * the trail's kept visits, with the overlap of [pauses] (start/end in
         * millis) subtracted from each leg. Returns 0 when there are no crumbs,
         * no elapsed time, or no visit to that cell.
         */
        fun secondsHere(
            crumbs: List<WaitTrail.Crumb>,
            pauses: List<Pair<Long, Long>>,
            now: Long,
            latitude: Double, longitude: Double,
        ): Int {
            if (crumbs.isEmpty()) return 0
            val ordered = crumbs.sortedBy { it.observedAt }
            // The recorded time runs from the earliest crumb to now, in whole seconds. A clock
            // behind the first crumb makes it zero or negative, and the result is then 0.
            val recorded = ((now - ordered.first().observedAt) / 1000).toInt()
            if (recorded <= 0) return 0

            // The sample covers the whole recorded window and is handed to attribution and stays
            // as the frame for the legs.
            val sample = WaitSample(capturedAt = now, waitSeconds = recorded)
            val positions = ordered.map {
                WaitPosition(
                    waitSampleId = 0L, observedAt = it.observedAt,
                    latitude = it.latitude, longitude = it.longitude,
                    speedMps = it.speedMps,
                    positionSource = it.positionSource,
                )
            }
            val legs = WaitAttribution.attribute(sample, positions)
            val evidence = WaitStays.evaluate(sample, legs)

            // The last leg ends at now, or at the last crumb if that is later; negative overlaps add nothing.
            val windowEnd = maxOf(now, ordered.last().observedAt)
            val netLegs = legs.mapIndexed { i, leg ->
                val segmentEnd = if (i + 1 < legs.size) legs[i + 1].observedAt else windowEnd
                var overCount = 0L
                for ((pStart, pEnd) in pauses) {
                    // This is the overlap of the pause with the leg's span from its observedAt to
                    // segmentEnd. A pause wholly outside the span gives zero or a negative value
                    // and is skipped.
                    val over = minOf(pEnd, segmentEnd) - maxOf(pStart, leg.observedAt)
                    if (over > 0) overCount += over
                }
                // Overlap is summed in milliseconds and truncated to whole seconds once per leg.
                // Subtracting it can go below zero, which the next line clamps.
                val discounted = leg.seconds - (overCount / 1000).toInt()
                leg.copy(seconds = discounted.coerceAtLeast(0))
            }

            val cell = cellOf(latitude, longitude)
            val visit = WaitStays.keptVisits(
                sample, netLegs, evidence, ::cellOf,
            ).visits.firstOrNull { it.cell == cell }
            return visit?.seconds ?: 0
        }

        /** Equirectangular distance between two points, in metres. */
        fun metresBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val meanLat = Math.toRadians((lat1 + lat2) / 2)
            val dNorth = Math.toRadians(lat1 - lat2) * EARTH_RADIUS_M
            val dEast = Math.toRadians(lng1 - lng2) * EARTH_RADIUS_M * cos(meanLat)
            return sqrt(dNorth * dNorth + dEast * dEast)
        }

        /** The single area in the same cell, or null when there is none or more than one. */
        fun areaAt(areas: List<AreaWait>, lat: Double, lng: Double): AreaWait? {
            // Two areas in one cell count as ambiguous, and neither is used.
            val cell = cellOf(lat, lng)
            return areas.filter {
                cellOf(it.latitude, it.longitude) == cell
            }.singleOrNull()
        }
    }
}
