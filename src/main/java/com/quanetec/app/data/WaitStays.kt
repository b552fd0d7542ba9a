package com.quanetec.app.data

import com.quanetec.app.capture.WaitNudge

/**
 * A stay is a cluster of linked consecutive trail points: each step stays within [STAY_RADIUS_M]
 * of the previous point and of the chain's first point, at a pace under [DRIVING_MIN_MPS]. The
 * spell's END point joins the chain when it links to the last leg. A stay counts only with at
 * least two points, one proof of being parked (a slow speed or the END point), and at least
 * [STAY_MIN_OBSERVED_MS] between its first and last point. A parked, heated point outside every
 * stay earns nothing.
 */
object WaitStays {

    /** A trail point reduced to what staying needs. */
    private class Reading(
        val t: Long,
        val lat: Double,
        val lng: Double,
        val speedMps: Float?,
        val source: String?,
        val isEnd: Boolean,
    ) {
        /**
         * A reading with no speed proves parking only when it is the END point.
         */
        val realParked get() = isEnd || (speedMps != null && speedMps < DRIVING_MIN_MPS)
    }

    private fun links(a: Reading, b: Reading, chainFirst: Reading): Boolean {
        // Only points whose source is "chosen" can link; any other source breaks the chain on both
        // sides.
        if (a.source != "chosen" || b.source != "chosen") return false
        val step = WaitNudge.metresBetween(a.lat, a.lng, b.lat, b.lng)
        if (step >= STAY_RADIUS_M) return false
        if (WaitNudge.metresBetween(chainFirst.lat, chainFirst.lng, b.lat, b.lng) >= STAY_RADIUS_M) return false
        // A point reached at driving pace for its distance belongs to the drive, not the stay.
        val seconds = (b.t - a.t) / 1000.0
        // Equal or backward timestamps give no usable pace, so such a step links only to the END point.
        if (seconds <= 0 && !b.isEnd) return false
        // The END point links on distance alone; other steps need a pace under 4 m/s, e.g. 100 m
        // in 20 s is 5 m/s and breaks the chain.
        return b.isEnd || step / seconds < DRIVING_MIN_MPS
    }

    /** Per-leg stay membership, plus whether the END point links to the last leg. */
    data class Evidence(val inStay: List<Boolean>, val endLinked: Boolean)

    fun evaluate(spell: WaitSample, legs: List<WaitAttribution.Leg>): Evidence {
        if (legs.isEmpty()) return Evidence(emptyList(), false)
        /**
         * Room for every leg plus a possible END point.
         */
        val readings = legs.mapTo(ArrayList<Reading>(legs.size + 1)) {
            Reading(it.observedAt, it.latitude, it.longitude, it.speedMps, it.positionSource, isEnd = false)
        }
        /**
         * A spell that ended while still waiting has no END point, and neither has one missing a
         * coordinate.
         */
        val hasEnd = spell.latitude != null && spell.longitude != null && !spell.endedWhileWaiting
        if (hasEnd) {
            readings += Reading(
                maxOf(spell.capturedAt, legs.last().observedAt),
                spell.latitude!!, spell.longitude!!, null, legs.last().positionSource, isEnd = true,
            )
        }
        // Stays = maximal runs of linked points; each run measures against its own first point.
        val linked = BooleanArray(maxOf(0, readings.size - 1))
        val stayId = IntArray(readings.size)
        var current = 0
        var chainStart = 0
        for (i in linked.indices) {
            // The chain's first point stays fixed while links hold, so a slow creep cannot walk a
            // stay past STAY_RADIUS_M from where it began.
            linked[i] = links(readings[i], readings[i + 1], readings[chainStart])
            // A broken link starts a new stay id at i + 1 and resets the chain's first point
            // there.
            if (linked[i]) stayId[i + 1] = stayId[i] else { current += 1; stayId[i + 1] = current; chainStart = i + 1 }
        }
        val stayIds = 0..current
        val qualifies = BooleanArray(current + 1)
        for (id in stayIds) {
            val members = readings.indices.filter { stayId[it] == id }
            // A stay needs two points, one proof of being parked, and enough observed time.
            qualifies[id] = members.size >= 2 &&
                members.any { readings[it].realParked } &&
                readings[members.last()].t - readings[members.first()].t >= STAY_MIN_OBSERVED_MS
        }
        // linked[i] joins readings i and i+1; with an END point, the final linked flag ties it
        // to the last leg.
        val legStays = legs.indices.map { i ->
            i + 1 < readings.size && linked[i] && qualifies[stayId[i]]
        }
        /**
         * The END point is always the final reading, so the last linked flag is the one joining it
         * to the last leg; readings.size is at least 2 here.
         */
        return Evidence(legStays, hasEnd && linked[readings.size - 2])
    }

    enum class Outcome { NO_TRAIL, NEVER_PARKED, NOT_CHOSEN, NO_STAY, PLACED }

    /** One kept cell with its dwell-weighted position and total seconds. */
    data class KeptVisit(
        val cell: Pair<Int, Int>,
        val latitude: Double,
        val longitude: Double,
        val seconds: Int,
        val isOfferCell: Boolean,
    )

    data class Placement(val outcome: Outcome, val visits: List<KeptVisit> = emptyList())

    /**
     * What to paint for one closed spell: heated, parked legs grouped by cell, keeping only the
     * cells that lie in a stay or the END point's cell when the END links to the last leg.
     */
    fun keptVisits(
        spell: WaitSample,
        legs: List<WaitAttribution.Leg>,
        ev: Evidence = evaluate(spell, legs),
        cellOf: (Double, Double) -> Pair<Int, Int>,
    ): Placement {
        if (legs.isEmpty()) return Placement(Outcome.NO_TRAIL)
        val hasEnd = spell.latitude != null && spell.longitude != null && !spell.endedWhileWaiting
        val credited = legs.mapIndexed { i, leg ->
            if (i == legs.lastIndex && hasEnd) {
                // The last leg takes the END position and counts as stopped.
                leg.copy(latitude = spell.latitude!!, longitude = spell.longitude!!, speedMps = 0f)
            } else {
                leg
            }
        }
        /**
         * Legs without a speed never count as parked; the last leg counts once it takes the END
         * position.
         */
        val parked = credited.indices.filter { credited[it].speedMps != null && credited[it].speedMps!! < DRIVING_MIN_MPS }
        if (parked.isEmpty()) return Placement(Outcome.NEVER_PARKED)
        val heated = parked.filter { credited[it].earnsHeat }
        if (heated.isEmpty()) return Placement(Outcome.NOT_CHOSEN)
        /**
         * Cells come from the stored leg positions, not the END-shifted last leg; the END's cell
         * is added separately below.
         */
        val keepCells = legs.indices.filter { it in ev.inStay.indices && ev.inStay[it] }
            .map { cellOf(legs[it].latitude, legs[it].longitude) }.toSet()
        val offerCell = if (hasEnd && ev.endLinked) {
            cellOf(spell.latitude!!, spell.longitude!!)
        } else null
        val onCells = heated.groupBy { cellOf(credited[it].latitude, credited[it].longitude) }
            .mapNotNull { (cell, group) ->
                if (cell !in keepCells && cell != offerCell) return@mapNotNull null
                // Dwell-weighted position in the cell; a plain average when the group has no dwell.
                val seconds = group.sumOf { credited[it].seconds }
                val totalDwell = seconds.toDouble()
                val lat = if (totalDwell > 0) group.sumOf { credited[it].latitude * credited[it].seconds } / totalDwell
                    else group.sumOf { credited[it].latitude } / group.size
                val lng = if (totalDwell > 0) group.sumOf { credited[it].longitude * credited[it].seconds } / totalDwell
                    else group.sumOf { credited[it].longitude } / group.size
                KeptVisit(cell, lat, lng, seconds, cell == offerCell)
            }
        /**
         * NO_STAY means heated, parked legs existed but none fell in a kept cell.
         */
        return if (onCells.isEmpty()) Placement(Outcome.NO_STAY) else Placement(Outcome.PLACED, onCells)
    }
}
