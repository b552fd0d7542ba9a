package com.quanetec.app.data

internal object ZoneEstimateMerge {
    fun merge(
        prev: WaitSample,
        newStartLow: Int?,
        newStartHigh: Int?,
        newLastLow: Int?,
        newLastHigh: Int?,
        newChanges: Int?,
    ): ZoneEstimateFields? {
        // Returns null without both new start bounds, so the caller gets no merged fields.
        if (newStartLow == null || newStartHigh == null) return null
        val hasStart = prev.zoneEstStartLowMin != null && prev.zoneEstStartHighMin != null
        // Rows without a stored start adopt the new estimate as their start.
        val prevLastLow = prev.zoneEstLastLowMin ?: prev.zoneEstStartLowMin
        val prevLastHigh = prev.zoneEstLastHighMin ?: prev.zoneEstStartHighMin
        // One extra change when the new estimate differs from the last known one.
        val deltaIfObserved = if (hasStart && (prevLastLow != newStartLow || prevLastHigh != newStartHigh)) 1 else 0
        return ZoneEstimateFields(
            startLow = if (hasStart) prev.zoneEstStartLowMin else newStartLow,
            startHigh = if (hasStart) prev.zoneEstStartHighMin else newStartHigh,
            lastLow = newLastLow ?: newStartLow,
            lastHigh = newLastHigh ?: newStartHigh,
            changes = (prev.zoneEstChanges ?: 0) + (newChanges ?: 0) + deltaIfObserved,
        )
    }
}
