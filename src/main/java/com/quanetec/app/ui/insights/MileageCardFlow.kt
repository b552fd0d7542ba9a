/*
 * Wraps a flow of mileage lists so that each list reaches the collector as a mileage card.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MileageCardFlow(
    private val upstream: Flow<List<Mileage>>,
    private val anchors: InsightsAnchors,
) : Flow<MileageCard> {
    /**
     * The anchors are fixed when the flow is built and apply to every collection.
     */
    override suspend fun collect(collector: FlowCollector<MileageCard>) =
        upstream.collect(MileageCardCollector(collector, anchors))
}
