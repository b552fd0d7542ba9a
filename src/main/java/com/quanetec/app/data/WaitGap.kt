package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A recorded gap in a wait spell: a paused span, a merge gap, a held tail or a restart gap.
 */
@Entity(
    tableName = "wait_gaps",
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
data class WaitGap(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val waitSampleId: Long,
    val startAt: Long,
    /** Null for a still-open span. */
    val endAt: Long? = null,
    /** One of the KIND_* constants. */
    val kind: String,
) {
    /**
     * Gap kinds are matched by string value, as in mergeGapStart, so renaming a value breaks
     * matching.
     */
    companion object {
        const val KIND_PAUSED = "paused"
        const val KIND_MERGE_GAP = "merge_gap"
        const val KIND_HELD_TAIL = "held_tail"
        const val KIND_RESTART_GAP = "restart_gap"

        /**
         * The merge-gap start for a restored spell whose previous cluster ended at
         * [prevEndedAt]: starts past the end of the furthest held-tail gap that begins at or
         * after prevEndedAt, so the merge gap doesn't overlap it and count the time twice.
         * Without such a held-tail gap the merge gap starts at prevEndedAt.
         */
        fun mergeGapStart(prevEndedAt: Long, prevGaps: List<WaitGap>): Long {
            // Open held-tail gaps have no end and are skipped, so only closed ones push the start
            // forward.
            val latestCoveredEnd = prevGaps
                .filter { it.kind == KIND_HELD_TAIL && it.startAt >= prevEndedAt }
                .mapNotNull { it.endAt }
                .maxOrNull()
            // The max keeps the start from moving before prevEndedAt.
            return maxOf(prevEndedAt, latestCoveredEnd ?: prevEndedAt)
        }
    }
}
