/*
 * Turns any source flow into a flow of InsightsAnchors, with startFlowMap1Collector handling each
 * value.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal fun <T> InsightsViewModel.startFlowMap1(
    source: Flow<T>,
): Flow<InsightsAnchors> = object : Flow<InsightsAnchors> {
    override suspend fun collect(collector: FlowCollector<InsightsAnchors>) {
        // Each collect call starts a fresh collection of source.
        source.collect(startFlowMap1Collector(collector))
    }
}
