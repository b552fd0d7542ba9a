/*
 * Labels a period bucket; with no fallback, the index must lie within PERIODS.
 */
package com.quanetec.app.ui.insights

internal fun InsightsViewModel.statePeriodLabel(index: Int): String = PERIODS[index]
