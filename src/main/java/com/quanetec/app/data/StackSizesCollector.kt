package com.quanetec.app.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of stack sizes to group id → delivery count and
 * passes the map downstream.
 */
internal class StackSizesCollector<T>(private val downstream: FlowCollector<Map<Long, Int>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // associate keeps the last entry for a repeated groupId; an empty list emits an empty map.
        downstream.emit((value as List<StackGroupSize>).associate { it.groupId to it.deliveries })
    }
}
