/*
 * Holds a labelled policy's threshold, kept count, hourly rate and monthly delta with its low and
 * high bounds, in cents.
 */
package com.quanetec.app.ui.insights

data class PolicyResult(
    val label: String,
    val thresholdCents: Double,
    val kept: Int,
    val ratePerHourCents: Double,
    val deltaPerMonthCents: Double,
    val deltaLowCents: Double,
    val deltaHighCents: Double
)
