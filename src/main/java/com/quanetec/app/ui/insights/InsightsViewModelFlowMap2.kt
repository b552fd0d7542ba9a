/*
 * Turns each list of AreaStat from source into a Ranked result through startFlowMap2Collector.
 */
package com.quanetec.app.ui.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal fun InsightsViewModel.startFlowMap2(
    source: Flow<List<AreaStat>>,
): Flow<Ranked<AreaStat>> = object : Flow<Ranked<AreaStat>> {
    override suspend fun collect(collector: FlowCollector<Ranked<AreaStat>>) {
        // Source is collected anew for every downstream collector.
        source.collect(startFlowMap2Collector(collector))
    }
}
