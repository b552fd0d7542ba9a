package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One "the tip went UP" observation against a tip the user already recorded.
 *
 * The [status] column tracks the proposal:
 *  - "offered" → still shown to the user
 *  - "confirmed" → the user accepted and the entry was corrected
 *  - "declined" → the user rejected it; [resolvedAt] records when
 *  - "superseded" → replaced by a later proposal
 */
@Entity(
    tableName = "tip_update_proposals",
    foreignKeys = [
        ForeignKey(
            entity = TipEntry::class,
            parentColumns = ["id"],
            childColumns = ["tipEntryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("tipEntryId")],
)
data class TipUpdateProposal(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tipEntryId: Long,
    val proposedCents: Int,
    val recordedCents: Int,
    val source: String = SOURCE_EARNINGS,
    /** When the larger tip was observed. */
    val seenAt: Long,
    val status: String = STATUS_OFFERED,
    val resolvedAt: Long? = null,
) {
    /**
     * A superseded proposal is neither live nor decided.
     */
    val isLive: Boolean
        get() = status == STATUS_OFFERED

    /** Decided = the user confirmed or declined it. */
    val isDecided: Boolean
        get() = status == STATUS_CONFIRMED || status == STATUS_DECLINED

    /**
     * Positive for a real increase. For example, proposed 500 over recorded 350 gives 150.
     */
    val deltaCents: Int
        get() = proposedCents - recordedCents

    companion object {
        /**
         * These strings are what the status column holds, so renaming one leaves existing rows
         * matching no status.
         */
        const val STATUS_OFFERED = "offered"
        const val STATUS_CONFIRMED = "confirmed"
        const val STATUS_DECLINED = "declined"
        const val STATUS_SUPERSEDED = "superseded"

        const val SOURCE_EARNINGS = "earnings"
    }
}
