package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single wait observation: how long the driver waited, where, and how the wait ended.
 */
@Entity(tableName = "wait_samples")
data class WaitSample(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capturedAt: Long,
    val waitSeconds: Int,
    // Driver location (null when unavailable).
    val latitude: Double? = null,
    val longitude: Double? = null,
    // Location-fix speed in metres per second, null when unknown.
    val speedMps: Float? = null,
    // True when the delivery ended while the driver was still waiting. Defaults false.
    val endedWhileWaiting: Boolean = false,
    // Zone estimate range (minutes) at the start of the wait; null when not recorded.
    val zoneEstStartLowMin: Int? = null,
    val zoneEstStartHighMin: Int? = null,
    // Zone estimate range (minutes) at the end of the wait, plus how many times it changed; null when not recorded.
    val zoneEstLastLowMin: Int? = null,
    val zoneEstLastHighMin: Int? = null,
    val zoneEstChanges: Int? = null,
    // When the wait ended; null when not recorded.
    val endedAt: Long? = null,
    // Apps online during the wait; null when unknown.
    val appsOnline: String? = null,
    // Platform that ended the wait. Defaults via endedByFor: null when it ended while waiting, otherwise "doordash".
    val endedBy: String? = endedByFor(endedWhileWaiting)
) {
    /** True if this sample counts as an offer for [platform]. Samples that ended while waiting belong to no
     *  platform; a null [endedBy] reads as "doordash". */
    fun offerFor(platform: String): Boolean = !endedWhileWaiting && (endedBy ?: "doordash") == platform

    /**
     * endedByFor is the default for the endedBy constructor parameter, so a sample built with
     * endedWhileWaiting = true gets null unless the caller passes endedBy. An explicit endedBy is
     * kept even when endedWhileWaiting is true, yet offerFor still rejects that sample, so the
     * flag always wins over the stored platform. Keep this default and the "doordash" fallback in
     * offerFor matching.
     */
    companion object {
        // Default attribution: null when the wait ended while waiting, otherwise "doordash".
        fun endedByFor(endedWhileWaiting: Boolean): String? = if (endedWhileWaiting) null else "doordash"
    }
}
