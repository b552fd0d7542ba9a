/*
 * Per-address delivery and tip totals placed at coordinates, with an averaged tip.
 */
package com.quanetec.app.data

import kotlin.math.roundToInt

data class MapPoint(
    val id: Long,
    val displayAddress: String,
    val latitude: Double,
    val longitude: Double,
    val deliveries: Int,
    val tippedCount: Int,
    val totalTipCents: Int,
    /** Deliveries with a known tip value; the denominator of [averageTipCents]. */
    val knownTipCount: Int = 0,
    val knownTippedCount: Int = 0,
) {
    /**
     * Null with zero known tips; otherwise rounded, so 1000 cents over 3 known tips gives 333.
     */
    val averageTipCents: Int?
        get() = if (knownTipCount == 0) null else (totalTipCents.toFloat() / knownTipCount).roundToInt()
}
