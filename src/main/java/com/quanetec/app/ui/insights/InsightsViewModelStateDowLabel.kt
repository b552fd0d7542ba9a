/*
 * Labels a DOW bucket, giving "?" for an index outside DOW.
 */
package com.quanetec.app.ui.insights

internal fun InsightsViewModel.stateDowLabel(index: Int): String = DOW.getOrElse(index) { "?" }
