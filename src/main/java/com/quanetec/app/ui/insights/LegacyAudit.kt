/*
 * Pairs a count of suspect rows with a flag recording whether the sign flips.
 */
package com.quanetec.app.ui.insights

data class LegacyAudit(
    val suspectRows: Int,
    val flipsSign: Boolean
)
