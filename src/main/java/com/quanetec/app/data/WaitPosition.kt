package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single position observed during a wait spell. The dwell between positions is
 * what gets split across the legs — see [WaitAttribution].
 */
@Entity(
    tableName = "wait_positions",
    foreignKeys = [
        ForeignKey(
            entity = WaitSample::class,
            parentColumns = ["id"],
            childColumns = ["waitSampleId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("waitSampleId")],
)
data class WaitPosition(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val waitSampleId: Long,
    val observedAt: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMps: Float? = null,
    val accuracyM: Float? = null,
    /** One of the SOURCE_* constants, or null. */
    val positionSource: String? = null,
) {
    /**
     * SOURCE_CHOSEN must stay equal to the "chosen" literal that Leg.earnsHeat compares against,
     * which does not reference this constant.
     */
    companion object {
        const val SOURCE_DASH_START = "dash_start"
        const val SOURCE_DROPOFF = "dropoff"
        /** The position that earns heat; see [WaitAttribution.Leg.earnsHeat]. */
        const val SOURCE_CHOSEN = "chosen"
    }
}
