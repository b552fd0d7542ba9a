package com.quanetec.app.data

interface TipperDao {
    // Explicit upsert: find the existing natural-key row, then update or insert it.
    // See [WeekLineUpsert] for the rules; a null result means nothing is written.
    suspend fun recordWeekPayLine(incoming: WeekPayLine) {
        val existing = weekPayLine(incoming.weekStartIso, incoming.label)
        val row = WeekLineUpsert.payLine(existing, incoming) ?: return
        // Insert only when no row exists for the key; otherwise the merged row replaces the
        // existing one.
        if (existing == null) insertWeekPayLine(row) else updateWeekPayLine(row)
    }

    /**
     * Same lookup-then-write as recordWeekPayLine, keyed on weekStartIso and name; a null from
     * WeekLineUpsert.summaryRow skips the write.
     */
    suspend fun recordWeekSummaryRow(incoming: WeekSummaryRow) {
        val existing = weekSummaryRow(incoming.weekStartIso, incoming.name)
        val row = WeekLineUpsert.summaryRow(existing, incoming) ?: return
        if (existing == null) insertWeekSummaryRow(row) else updateWeekSummaryRow(row)
    }
}
