package com.quanetec.app.data

/**
 * Optional fields stay null when the offer screen did not show them; id 0 marks a row not yet
 * stored, and platform defaults to doordash.
 */
data class OfferCapture(
    val id: Long = 0,
    val capturedAt: Long,
    val assignmentId: String,
    val platinum: Boolean,
    val payCents: Int? = null,
    val miles: Double? = null,
    val storeName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedMps: Double? = null,
    val deliverByAt: Long? = null,
    val deliverByText: String? = null,
    val totalWillBeHigher: Boolean? = null,
    val pickupStoreCount: Int? = null,
    val platform: String = "doordash",
)
