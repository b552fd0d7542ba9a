package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

/**
 * Imputes per-record base/peak/tip from the period's own recorded amounts.
 *
 * Averages are over the values found, not over all records, so unknown amounts don't drag the
 * average toward zero. Missing amounts on a record impute as the average.
 */
class EarningsBasis(deliveries: List<AreaDelivery>) {
    /**
     * Example: base values 300, null, 500 average to 400, not 266.67, and the null record imputes
     * 400.
     */
    private val avgBase = deliveries.mapNotNull { it.baseCents }.averageOrZero()
    private val avgPeak = deliveries.mapNotNull { it.peakCents }.averageOrZero()
    private val avgTip = deliveries.mapNotNull { it.tipAmountCents }.averageOrZero()

    /** [d]'s earnings in cents, with unknowns imputed from the period's averages. */
    fun cents(d: AreaDelivery): Double =
        (d.tipAmountCents?.toDouble() ?: avgTip) +
            (d.baseCents?.toDouble() ?: avgBase) +
            (d.peakCents?.toDouble() ?: avgPeak)

    /**
     * An amount never recorded in the period imputes as zero.
     */
    private fun List<Int>.averageOrZero(): Double =
        if (isEmpty()) 0.0 else sum().toDouble() / size
}
