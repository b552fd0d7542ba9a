package com.quanetec.app.capture

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * When may the next capture session continue the one before it? Every clause
 * that would break a single uninterrupted observation refuses.
 */
internal object RestartJoin {

    /** How long a stop may last and still count as one session: five minutes. */
    const val JOIN_WINDOW_MS = 5 * 60 * 1000L

    /** A fix's coordinate + its own reported accuracy (null = none reported). */
    data class Fix(val lat: Double, val lng: Double, val accuracyM: Double?)

    /** True when the gap since the last session may be treated as one session. */
    fun continues(
        gapMs: Long,
        atEnd: Fix?,
        atStart: Fix?,
        parkedAtEnd: Boolean,
        parkedAtStart: Boolean,
        sawDrivingInGap: Boolean,
    ): Boolean =
        refusal(gapMs, atEnd, atStart, parkedAtEnd, parkedAtStart, sawDrivingInGap) == null

    /** The stated reason [continues] answers "no" — null when the join holds. */
    fun refusal(
        gapMs: Long,
        atEnd: Fix?,
        atStart: Fix?,
        parkedAtEnd: Boolean,
        parkedAtStart: Boolean,
        sawDrivingInGap: Boolean,
    ): String? = when {
        // A negative gap means the wall clock moved while nothing was recording;
        // the other clauses would not catch it.
        gapMs < 0L -> "clock-moved"
        // A gap exactly equal to the window still joins.
        gapMs > JOIN_WINDOW_MS -> "gap-too-long"
        sawDrivingInGap -> "drove-in-gap"
        // Clause order decides which reason is reported when several apply; only the first is
        // returned.
        !parkedAtEnd -> "moving-at-dash-end"
        !parkedAtStart -> "moving-at-dash-start"
        // Distance is checked last, only after the timing and parked clauses have passed.
        atEnd != null && atStart != null ->
            if (samePlace(atEnd, atStart)) null else "moved"
        // Without both fixes the same place cannot be confirmed.
        else -> "no-fix"
    }

    /** Whether [a] and [b] are the same point within the SUM of their reported
     *  accuracy — such readings could disagree by that much with the phone not
     *  having moved. False when either reports none: an unverifiable identity is
     *  not a verified one. */
    internal fun samePlace(a: Fix, b: Fix): Boolean {
        val accuracyA = a.accuracyM ?: return false
        val accuracyB = b.accuracyM ?: return false
        // A flat-earth approximation; one degree of latitude is about 111,195 m. The longitude
        // term is scaled by the cosine of the mean latitude.
        val dLatM = Math.toRadians(a.lat - b.lat) * EARTH_RADIUS_M
        val dLngM = Math.toRadians(a.lng - b.lng) * EARTH_RADIUS_M *
            cos(Math.toRadians((a.lat + b.lat) / 2))
        // For example, fixes 30 m apart with accuracies of 20 m and 15 m count as the same place
        // (30 ≤ 35). The boundary is inclusive.
        return sqrt(dLatM * dLatM + dLngM * dLngM) <= accuracyA + accuracyB
    }

    private const val EARTH_RADIUS_M = 6_371_000.0
}
