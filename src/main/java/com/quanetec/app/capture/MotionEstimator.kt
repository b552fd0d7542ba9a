package com.quanetec.app.capture

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimates the phone's speed from ONE fix at a time. Every signal is
 * computed over ONLY fixes from the same provider as the incoming fix, so
 * sources are never blended.
 *
 * Signals over the most recent [MOTION_WINDOW_MS]:
 *  - **the fix's reported speed**, when the fix is fresh and the speed
 *    plausible;
 *  - **instant speed** against the newest same-provider fix at least
 *    [INSTANT_GAP_MS] older;
 *  - **net displacement speed** against the oldest same-provider fix in the
 *    window, once that spans at least [MOTION_MIN_SPAN_SEC].
 *
 * The fastest signal wins. Having moved [MOVED_DRIVING_METERS] or more
 * floors the result at a slow driving speed.
 */
class MotionEstimator {
    private val trail = ArrayDeque<Fix>()

    data class Fix(
        val timeMs: Long,
        val lat: Double,
        val lng: Double,
        val provider: String,
        val accuracyM: Float,
        val speedMps: Double? = null,
    )

    fun reset() {
        trail.clear()
    }

    /**
     * Feeds [fix] (if fresh) into the window and returns the estimated speed
     * in m/s, or null when there is nothing to go on. [onTeleport] is told
     * (provider, accuracy, implied m/s, gap seconds) whenever a fix implies
     * an implausible jump from the previous same-provider fix; the window is
     * then cleared.
     */
    fun update(
        now: Long,
        fix: Fix?,
        onTeleport: (String, Float, Int, Int) -> Unit = { _, _, _, _ -> },
    ): Double? {
        if (fix == null) return null
        // A fix dated in the future gives a negative age and counts as stale, as does one older
        // than two minutes.
        val fresh = now - fix.timeMs in 0..MAX_FIX_AGE_MS
        // Stale fixes still yield an estimate from the stored window, but their reported speed is
        // ignored.
        val reportedMps = fix.speedMps?.takeIf { fresh && it >= 0.0 && it <= MAX_PLAUSIBLE_MPS }

        if (fresh) {
            val previous = trail.lastOrNull { it.provider == fix.provider }
            // Equal or earlier timestamps are skipped so gapSec is never zero or negative.
            if (previous != null && fix.timeMs > previous.timeMs) {
                val gapSec = (fix.timeMs - previous.timeMs) / 1000.0
                val impliedMps = metersBetween(previous, fix) / gapSec
                // 45 m/s is about 162 km/h; for example 1,000 m in 10 s implies 100 m/s and clears
                // the window before this fix is added.
                if (impliedMps > MAX_PLAUSIBLE_MPS) {
                    onTeleport(fix.provider, fix.accuracyM, impliedMps.toInt(), gapSec.toInt())
                    trail.clear()
                }
            }
            // Drop a duplicate of the newest fix (same timestamp AND provider).
            val newest = trail.lastOrNull()
            if (newest == null || newest.timeMs != fix.timeMs || newest.provider != fix.provider) {
                trail.addLast(fix)
            }
            // Index 1 is tested so the oldest fix is kept until the next one is also out of the
            // window, leaving an anchor that spans the full window.
            while (trail.size > 1 && now - trail[1].timeMs > MOTION_WINDOW_MS) {
                trail.removeFirst()
            }
        }

        // Filtered again by age because the trim loop keeps one fix older than the window.
        val window = trail.filter { now - it.timeMs <= MOTION_WINDOW_MS && it.provider == fix.provider }
        // The newest fix at least 2 s older; the incoming fix itself, with a zero gap, never
        // qualifies.
        val instantRef = window.lastOrNull { fix.timeMs - it.timeMs >= INSTANT_GAP_MS }
        val instantMps = instantRef?.let { metersBetween(it, fix) / ((fix.timeMs - it.timeMs) / 1000.0) }
        val anchor = window.firstOrNull()
        val spanSec = if (anchor != null) (fix.timeMs - anchor.timeMs) / 1000.0 else 0.0
        val displacementM = if (anchor != null) metersBetween(anchor, fix) else 0.0
        var speed = listOfNotNull(
            reportedMps,
            instantMps,
            if (anchor != null && spanSec >= MOTION_MIN_SPAN_SEC) displacementM / spanSec else null,
        ).maxOrNull()
        // A clear net move over a short span counts as at least slow driving.
        if (spanSec >= DISPLACEMENT_MIN_SPAN_SEC && displacementM >= MOVED_DRIVING_METERS) {
            speed = maxOf(speed ?: 0.0, 4.0)
        }
        if (speed == null) {
            // Unlike window, this also looks at the fix kept from beyond the window, so a move
            // older than three minutes can still produce 4 m/s.
            val oldest = trail.firstOrNull { it.provider == fix.provider }
            if (oldest != null && metersBetween(oldest, fix) >= MOVED_DRIVING_METERS) {
                speed = 4.0
            }
            return speed
        }
        return speed
    }

    private fun metersBetween(a: Fix, b: Fix): Double = metersBetween(a.lat, a.lng, b.lat, b.lng)

    // Haversine distance.
    private fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Haversine with the mean Earth radius; atan2 stays stable for both tiny and antipodal
        // distances.
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        const val MAX_FIX_AGE_MS = 120_000L
        const val MAX_PLAUSIBLE_MPS = 45.0
        const val INSTANT_GAP_MS = 2_000L
        const val MOTION_WINDOW_MS = 180_000L
        const val MOTION_MIN_SPAN_SEC = 45.0
        const val MOVED_DRIVING_METERS = 150.0
        private const val DISPLACEMENT_MIN_SPAN_SEC = 20.0
        private const val EARTH_RADIUS_M = 6_371_008.8
    }
}
