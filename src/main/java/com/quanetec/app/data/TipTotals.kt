package com.quanetec.app.data

/** A compact summary for on-screen stats. */
data class TipTotals(
    val deliveries: Int = 0,   // total recorded deliveries
    val tippedCount: Int = 0,  // of those, how many tipped
    val totalTipCents: Int = 0,
    val bestTipCents: Int? = null, // biggest single tip
    val knownTippedCount: Int = 0, // deliveries where tip state was known
    val tipsCountedCount: Int = 0, // tipped deliveries with entered amount
    val hasSplitCombinedTips: Boolean = false, // when set, no average is reported
) {
    /**
     * Divides by knownTippedCount rather than deliveries, so entries with unknown tip state don't
     * lower the rate. For example, 3 tipped of 4 known gives 0.75.
     */
    val tipRate: Float?
        get() = if (knownTippedCount == 0) null else tippedCount.toFloat() / knownTippedCount

    val averageTipCents: Int?
        get() = if (tipsCountedCount == 0 || hasSplitCombinedTips) {
            null
        } else {
            // Rounds to the nearest cent, so 1001 cents over 2 tips gives 501.
            Math.round(totalTipCents.toFloat() / tipsCountedCount)
        }
}
