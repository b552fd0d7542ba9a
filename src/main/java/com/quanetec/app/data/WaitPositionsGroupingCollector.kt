package com.quanetec.app.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that groups incoming lists of [WaitPosition] by their `waitSampleId` and emits the grouped map to the downstream [collector].
 */
internal class WaitPositionsGroupingCollector(
    private val collector: FlowCollector<Map<Long, List<WaitPosition>>>
) : FlowCollector<List<WaitPosition>> {
    override suspend fun emit(value: List<WaitPosition>) {
        // Each upstream list is grouped on its own, so a sample split across two emissions yields
        // two separate maps, not one merged map.
        collector.emit(value.groupBy { it.waitSampleId })
    }
}
