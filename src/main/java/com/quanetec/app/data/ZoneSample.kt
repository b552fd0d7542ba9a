package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One captured wait-time observation, optionally stamped with where it was
 * taken and how fast the device was moving.
 */
@Entity(tableName = "zone_samples")
data class ZoneSample(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capturedAt: Long,
    val waitLowMin: Int,                  // low end of the wait estimate (minutes)
    val waitHighMin: Int,                 // high end of the wait estimate (minutes)
    val inHotspot: Boolean,               // sampled inside a hotspot
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedMps: Float? = null,          // speed in metres per second when sampled
)
