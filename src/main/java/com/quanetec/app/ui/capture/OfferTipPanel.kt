package com.quanetec.app.ui.capture

import com.quanetec.app.data.OfferTipCandidate

/**
 * What the review screen shows in the Offer tip region. A closed type so the three cases cannot
 * be confused.
 */
sealed interface OfferTipPanel {

    /** Nothing to show. */
    data object None : OfferTipPanel

    /** Show the two totals only. */
    data class TotalsOnly(
        val basePerLegCents: Int?,
        val combinedTipCents: Int?,
    ) : OfferTipPanel

    /** Candidates to assign, alongside the two totals. */
    data class Assign(
        val candidates: List<OfferTipCandidate>,
        val basePerLegCents: Int?,
        val combinedTipCents: Int?,
    ) : OfferTipPanel
}
