package com.quanetec.app.data

/**
 * A delivery attributed to an area, with its tip and optional pay details.
 */
data class AreaDelivery(
    val displayAddress: String,
    val tipAmountCents: Int?,
    /** Whether the delivery was tipped, if known. */
    val tipped: Boolean?,
    val timestamp: Long,
    val baseCents: Int? = null,
    val peakCents: Int? = null,
    val miles: Double? = null,
    val offerGroupId: Long? = null,
)
