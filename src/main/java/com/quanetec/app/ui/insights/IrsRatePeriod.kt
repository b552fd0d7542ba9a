/*
 * Describes one rate period: a year, an inclusive month range, a cents-per-mile rate and a source
 * string.
 */
package com.quanetec.app.ui.insights

import kotlin.math.floor

data class IrsRatePeriod(
    val year: Int,
    val fromMonth: Int,
    val toMonth: Int,
    val centsPerMile: Double,
    val source: String
) {
    val centsLabel: String
        get() = if (centsPerMile == floor(centsPerMile)) {
            "${centsPerMile.toInt()}¢/mi"
        } else {
            "${centsPerMile}¢/mi"
        }
}
