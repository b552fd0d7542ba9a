package com.quanetec.app.data

/**
 * The running zone-estimate fields merged forward on each poll, kept as plain data so the
 * merge can be tested on its own.
 */
internal data class ZoneEstimateFields(
    val startLow: Int?,
    val startHigh: Int?,
    val lastLow: Int?,
    val lastHigh: Int?,
    val changes: Int?,
)
