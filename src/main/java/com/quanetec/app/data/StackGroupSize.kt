package com.quanetec.app.data

/**
 * Plain-data view of a stack group's delivery count.
 */
data class StackGroupSize(
    val groupId: Long,
    val deliveries: Int,
)
