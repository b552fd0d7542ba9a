package com.quanetec.app.ui.insights

import com.quanetec.app.data.Money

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

/** The offer side of the $ per mile info sheet: this week's and last week's offers per mile. */
fun economicsInfo(w: OfferWeek): List<String> = listOf(w.thisEconomics to "This week", w.lastEconomics to "Last week")
    .filter { (e, _) -> e.offers > 0 }
    .map { (e, label) ->
        "$label: ${e.offers} offers with pay and miles averaged ${Money.formatCents(e.avgPerMileCents)}/mi " +
            "(${Money.formatCents(e.avgPayCents)} for ${"%.1f".format(e.avgMiles)} mi)."
    }
