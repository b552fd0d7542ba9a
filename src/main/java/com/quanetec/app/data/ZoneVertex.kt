package com.quanetec.app.data

/** One captured GPS point of a zone outline. Ordered by [ordinal] within its zone. */
data class ZoneVertex(
    val id: Long = 0,
    val zoneId: Long = 0,
    val ordinal: Int,                 // position within the zone outline
    val latitude: Double,
    val longitude: Double,
)
