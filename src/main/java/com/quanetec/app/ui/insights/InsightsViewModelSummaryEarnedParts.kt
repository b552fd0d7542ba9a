/*
 * Packs figures in buildSummary's order, e.g. lastPay 800, thisPay 500 gives 300.
 */
package com.quanetec.app.ui.insights

internal suspend fun InsightsViewModel.buildEarnedParts(thisPay: Int, lastPay: Int, thisOnly: Int, lastOnly: Int): Array<Int> =
                arrayOf(thisPay, lastPay - thisPay, thisOnly, lastOnly)
