package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Groups a stream of [WaitPosition] lists by their `waitSampleId`.
 */
internal class GroupedWaitPositionsFlow(
    private val flow: Flow<List<WaitPosition>>
) : Flow<Map<Long, List<WaitPosition>>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, List<WaitPosition>>>) {
        // The wrapper is cold: each collect starts a fresh upstream collection and regroups every
        // list it emits.
        flow.collect(WaitPositionsGroupingCollector(collector))
    }
}
