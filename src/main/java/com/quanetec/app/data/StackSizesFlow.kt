package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The upstream stack sizes, mapped to group id → delivery count. */
internal class StackSizesFlow(private val upstream: Flow<List<StackGroupSize>>) : Flow<Map<Long, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Int>>) {
        // Each upstream list is mapped and emitted to the collector as it arrives.
        upstream.collect(StackSizesCollector(collector))
    }
}
