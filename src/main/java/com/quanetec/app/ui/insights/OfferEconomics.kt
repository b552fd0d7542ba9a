package com.quanetec.app.ui.insights

/** Summary of the market's offers, in cents and miles. */
data class OfferEconomics(
    val offers: Int = 0,
    val avgPerMileCents: Int = 0,
    val avgPayCents: Int = 0,
    val avgMiles: Double = 0.0,
    val platinumPerMileCents: Int = 0,
    val platinumOffers: Int = 0,
    val nonPlatinumPerMileCents: Int = 0,
    val nonPlatinumOffers: Int = 0,
)
