package com.quanetec.app.capture

import com.quanetec.app.data.ZoneEstimateFields

/**
 * Tracks the observed zone-wait estimate range between [begin] and [clear]: keeps the first
 * and last observations and counts how many times the range changed in between.
 */
class ZoneEstimateTrack {
    private var open = false
    private var start: ZoneEstimate? = null
    private var last: ZoneEstimate? = null
    private var changes = 0

    /** Reset and start observing. */
    fun begin() {
        open = true
        start = null
        last = null
        changes = 0
    }

    /**
     * Record an observation. Returns a short change note ("10-15 min → 12-28 min") when the
     * range differs from the previous observation, or the initial range on the first call.
     * Returns null for duplicates and when not observing.
     */
    fun observe(reading: ZoneEstimate?): String? {
        // Readings before begin or after clear are ignored, and a null reading leaves last
        // unchanged.
        if (!open || reading == null) return null
        val prev = last
        last = reading
        // The first reading sets start and returns its own text without counting as a change.
        if (start == null) {
            start = reading
            return reading.toString()
        }
        // Compared with the previous reading, not the start, so 10-15 → 12-28 → 10-15 counts two
        // changes.
        return if (prev != reading) {
            changes++
            "$prev \u2192 $reading"
        } else {
            null
        }
    }

    /** The summary once at least one estimate was observed, else null. */
    fun summary(): Summary? {
        // Summary still works after observing stops via clear only if state remains; clear drops
        // it, so summary returns null then.
        val s = start ?: return null
        val l = last ?: return null
        return Summary(s, l, changes)
    }

    /** Stop observing and drop all state. */
    fun clear() {
        open = false
        start = null
        last = null
        changes = 0
    }

    data class Summary(val start: ZoneEstimate, val last: ZoneEstimate, val changes: Int) {
        internal fun toFields(): ZoneEstimateFields = ZoneEstimateFields(
            start.lowMin,
            start.highMin,
            last.lowMin,
            last.highMin,
            changes,
        )
    }
}
