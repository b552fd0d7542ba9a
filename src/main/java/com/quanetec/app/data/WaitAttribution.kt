package com.quanetec.app.data

import kotlin.math.floor

/**
 * Splits a spell's waited seconds across its recorded positions by dwell-time
 * weight, using whole seconds: each leg gets the floor of its weighted share and
 * the remainder seconds go to the legs with the largest fractional part
 * (largest-remainder method), so `legs.sumOf { it.seconds } == waitSeconds` exactly.
 *
 * Weight = the forward dwell duration (till the next position, the last till the
 * later of the spell's capture time and its own observation), clamped at 0.
 * A lone position takes the whole spell.
 */
object WaitAttribution {
    data class Leg(
        val latitude: Double,
        val longitude: Double,
        val seconds: Int,
        val speedMps: Float?,
        val positionSource: String? = null,
        val observedAt: Long = 0L,
    ) {
        /** Only legs recorded at the chosen position earn heat. */
        val earnsHeat: Boolean get() = positionSource == "chosen"
    }

    /**
     * Example: weights 3 and 1 with waitSeconds 5 give exact shares 3.75 and 1.25, floors 3 and 1,
     * and the one spare second goes to the first leg.
     */
    fun attribute(spell: WaitSample, positions: List<WaitPosition>): List<Leg> {
        // No positions or a non-positive wait gives no legs, not a zero-second leg.
        if (positions.isEmpty() || spell.waitSeconds <= 0) return emptyList()
        val ordered = positions.sortedBy { it.observedAt }
        // Taking the max keeps the last leg's dwell non-negative when the spell was captured
        // before its last observation.
        val ended = maxOf(spell.capturedAt, ordered.last().observedAt)
        val weights = ordered.mapIndexed { i, _ ->
            val till = if (i + 1 < ordered.size) ordered[i + 1].observedAt else ended
            (till - ordered[i].observedAt).coerceAtLeast(0)
        }
        // All-zero weights → even split instead of dividing by zero.
        val effective = if (weights.sum() <= 0L) List(ordered.size) { 1L } else weights
        val total = effective.sum().toDouble()
        val exact = effective.map { it.toDouble() * spell.waitSeconds / total }
        // Floors never sum above waitSeconds, so the remainder is between 0 and the number of
        // legs.
        val legs = exact.map { floor(it).toInt() }.toMutableList()
        // Largest-remainder method: hand the remaining whole seconds to the legs
        // with the largest fractional part (stable, so ties favour earlier legs).
        val remainder = spell.waitSeconds - legs.sum()
        exact.indices
            .sortedByDescending { exact[it] - legs[it] }
            .take(remainder.coerceAtLeast(0))
            .forEach { legs[it] += 1 }
        // Legs come back in observedAt order, not in the order of the given positions.
        return ordered.mapIndexed { i, p ->
            Leg(p.latitude, p.longitude, legs[i], p.speedMps, p.positionSource, p.observedAt)
        }
    }
}
