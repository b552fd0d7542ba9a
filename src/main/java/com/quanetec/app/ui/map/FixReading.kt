package com.quanetec.app.ui.map

/** A GPS fix as seen by the map screen, stamped with elapsed-realtime nanos. */
data class FixReading(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val elapsedNanos: Long,
)
