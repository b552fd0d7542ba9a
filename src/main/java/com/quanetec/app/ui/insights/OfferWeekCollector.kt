/*
 * Turns each list of captured offers into an OfferWeek that compares this week with last week.
 * Each side gets counts over all of its captures, plus economics from econ, which keeps only
 * priced captures before toEconomics averages them.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferCapture
import kotlinx.coroutines.flow.FlowCollector

    // Splits the captured offers at weekStart into this week and last week.
    internal class OfferWeekCollector(
        private val collector: FlowCollector<OfferWeek>,
        private val weekStart: Long
    ) : FlowCollector<List<OfferCapture>> {
        /**
         * A capture at exactly weekStart counts as this week. The totals include unpriced
         * captures, so thisTotal can exceed thisEconomics.offers.
         */
        override suspend fun emit(value: List<OfferCapture>) {

            collector.emit(
                OfferWeek(
                    thisEconomics = value.filter { it.capturedAt >= weekStart }.econ(),
                    lastEconomics = value.filter { it.capturedAt < weekStart }.econ(),
                    thisPlatinum = value.filter { it.capturedAt >= weekStart && it.platinum }.size,
                    thisTotal = value.filter { it.capturedAt >= weekStart }.size,
                    lastPlatinum = value.filter { it.capturedAt < weekStart && it.platinum }.size,
                    lastTotal = value.filter { it.capturedAt < weekStart }.size
                )
            )
        }
    }

/** Economics only over captures that carry both pay and a positive distance. */
internal fun List<OfferCapture>.econ(): OfferEconomics =
    filter { it.payCents != null && it.miles != null && it.miles!! > 0.0 }.toEconomics()

/** Counts and averages of priced offers (pay and miles known), platinum and not apart. */
internal fun List<OfferCapture>.toEconomics(): OfferEconomics {
    // The rate is weighted by pay: total cents over total miles. For example, 1000 cents over 2
    // miles plus 600 cents over 8 miles gives 1600/10 = 160, not the mean of 500 and 75.
    fun perMile(list: List<OfferCapture>): Int =
        if (list.isEmpty()) 0 else Math.round(list.sumOf { it.payCents!! } / list.sumOf { it.miles!! }).toInt()
    val platinum = filter { it.platinum }
    val rest = filter { !it.platinum }
    // Empty input gives zeros instead of dividing by zero, and any null pay or miles would throw
    // at the !! calls.
    return OfferEconomics(
        offers = size,
        avgPerMileCents = perMile(this),
        avgPayCents = if (isEmpty()) 0 else sumOf { it.payCents!! } / size,
        avgMiles = if (isEmpty()) 0.0 else sumOf { it.miles!! } / size,
        platinumPerMileCents = perMile(platinum),
        platinumOffers = platinum.size,
        nonPlatinumPerMileCents = perMile(rest),
        nonPlatinumOffers = rest.size,
    )
}
