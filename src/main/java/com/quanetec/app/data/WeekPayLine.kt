package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One summary line tied to its week by `weekStartIso`; `cents` is null when the value wasn't parsed.
 */
@Entity(
    tableName = "week_pay_lines",
    indices = [Index(value = ["weekStartIso", "label"], unique = true)],
)
data class WeekPayLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val weekStartIso: String,
    val label: String,
    val cents: Int? = null,
    val lineOrder: Int? = null,
    /** [KIND_KNOWN] or [KIND_UNKNOWN]. */
    val kind: String? = null,
    val capturedAt: Long,
) {
    /**
     * The kind strings are stored as-is in the kind column, so changing either value leaves older
     * rows carrying a kind that no longer matches.
     */
    companion object {
        const val KIND_KNOWN = "known"
        const val KIND_UNKNOWN = "unknown"
    }
}
