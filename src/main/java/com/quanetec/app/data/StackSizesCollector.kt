package com.quanetec.app.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of stack sizes to group id → delivery count and
 * passes the map downstream.
 */
internal class StackSizesCollector(private val downstream: FlowCollector<Map<Long, Int>>) : FlowCollector<List<StackGroupSize>> {
    override suspend fun emit(value: List<StackGroupSize>) {
        // associate keeps the last entry for a repeated groupId; an empty list emits an empty map.
        downstream.emit(value.associate { it.groupId to it.deliveries })
    }
}
