/*
 * Turns each value from upstream into a mileage card, using the week, last-week and year anchors,
 * and emits it downstream.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.FlowCollector

internal class MileageCardCollector<T>(
    private val downstream: FlowCollector<MileageCard>,
    private val anchors: InsightsAnchors,
) : FlowCollector<T> {
    /**
     * Each value is cast to List<Mileage>, so upstream must emit only such lists.
     */
    override suspend fun emit(value: T) =
        downstream.emit(mileageCard(
            value as List<Mileage>,
            anchors.weekStart, anchors.lastWeekStart, anchors.startOfYear,
        ))
}
