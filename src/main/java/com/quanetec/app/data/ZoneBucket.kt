package com.quanetec.app.data

/**
 * One wait-number calibration bucket.
 */
data class ZoneBucket(
    val bucket: Int,
    val samples: Int,
    /** Mean `low` wait estimate of the samples in this bucket. */
    val avgLow: Double,
    /** Mean `high` wait estimate of the samples in this bucket. */
    val avgHigh: Double,
    /** Samples in this bucket taken while a hotspot was live. */
    val inHotspotCount: Int,
)
