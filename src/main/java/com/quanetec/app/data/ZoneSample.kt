package com.quanetec.app.data

/**
 * One captured wait-time observation, optionally stamped with where it was
 * taken and how fast the device was moving.
 */
data class ZoneSample(
    val id: Long = 0,
    val capturedAt: Long,
    val waitLowMin: Int,                  // low end of the wait estimate (minutes)
    val waitHighMin: Int,                 // high end of the wait estimate (minutes)
    val inHotspot: Boolean,               // sampled inside a hotspot
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedMps: Float? = null,          // speed in metres per second when sampled
)
