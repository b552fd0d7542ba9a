package com.quanetec.app.ui.insights

/**
 * This week vs last week on the same measures.
 */
data class OfferWeek(
    val thisEconomics: OfferEconomics = OfferEconomics(),
    val lastEconomics: OfferEconomics = OfferEconomics(),
    val thisPlatinum: Int = 0, val thisTotal: Int = 0,
    val lastPlatinum: Int = 0, val lastTotal: Int = 0,
)
