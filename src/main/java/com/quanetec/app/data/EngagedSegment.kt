package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stretch of engaged time.
 *
 * @property startedAt Epoch-ms when the segment started.
 * @property endedAt Epoch-ms when the segment ended.
 * @property miles Miles recorded for this segment.
 * @property baseCents Base payment in cents (0 if unknown).
 * @property peakCents Peak surcharge in cents (0 if unknown).
 * @property offerGroupId Offer group this segment belongs to, if any.
 */
@Entity(tableName = "engaged_segments")
data class EngagedSegment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val startedAt: Long,
    val endedAt: Long,
    val miles: Double,
    val baseCents: Int = 0,
    val peakCents: Int = 0,
    val offerGroupId: Long? = null
) {
    /** Length of the segment in whole seconds. */
    val seconds: Long get() = (endedAt - startedAt) / 1000
    /** Base plus peak, in cents. */
    val qualifyingCents: Int get() = baseCents + peakCents
}
