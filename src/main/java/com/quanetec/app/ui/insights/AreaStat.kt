package com.quanetec.app.ui.insights

/**
 * One area's economics. [rankPerMileCents] is the sort key, and is provisional until [ranked].
 */
data class AreaStat(
    val area: String,
    val perMileCents: Int,
    val rankPerMileCents: Int,
    val avgTipCents: Int?,
    val deliveries: Int,
    val deliveriesWithMiles: Int,
    val trend: AreaTrend,
) {
    /** Enough deliveries with known miles to call the area ranked, not provisional. */
    val ranked: Boolean get() = deliveriesWithMiles >= AREA_MIN_DELIVERIES_WITH_MILES
}
