package com.quanetec.app.data

/**
 * Null tipped and tipAmountCents mean the tip is not yet known, which is distinct from false or
 * zero.
 */
data class TipEntry(
    val id: Long = 0,
    val addressId: Long,
    val timestamp: Long,
    val tipped: Boolean?,
    val tipAmountCents: Int?,
    val note: String? = null,
    val miles: Double? = null,
    val baseCents: Int? = null,
    val peakCents: Int? = null,
    val storeName: String? = null,
    val offerGroupId: Long? = null,
    val customerName: String? = null,
    /** Platform raw name; defaults to doordash. */
    val platform: String = "doordash",
)
