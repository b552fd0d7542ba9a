package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One summary row tied to the week it describes. */
@Entity(
    tableName = "week_summary_rows",
    indices = [Index(value = ["weekStartIso", "name"], unique = true)],
)
data class WeekSummaryRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val weekStartIso: String,
    val name: String,
    val valueText: String? = null,
    val capturedAt: Long,
)
