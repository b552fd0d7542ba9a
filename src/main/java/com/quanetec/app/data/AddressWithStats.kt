package com.quanetec.app.data

/**
 * Tip totals and rates use the known* counts as denominators, so deliveries with unknown tip data
 * do not pull averages or rates toward zero.
 */
data class AddressWithStats(
    val id: Long,
    val displayAddress: String,
    val normalizedAddress: String, // grouping key
    val deliveries: Int,
    val tippedCount: Int,
    val totalTipCents: Int,
    val lastDelivery: Long?,
    val lastStore: String? = null,
    val note: String? = null,
    val tags: String? = null,
    val warnOnOffer: Boolean = false,
    val knownTipCount: Int = 0,
    val knownTippedCount: Int = 0
) {
    /** Share of tipped deliveries among those whose tipped status is known; null when none are
     *  known. The denominator is knownTippedCount, not deliveries. */
    val tipRate: Float?
        get() = if (knownTippedCount == 0) null else tippedCount.toFloat() / knownTippedCount.toFloat()

    /** Average tip across deliveries with a known tip amount; null when none are known. */
    val averageTipCents: Int?
        get() = if (knownTipCount == 0) null else Math.round(totalTipCents.toFloat() / knownTipCount)
}
