package com.quanetec.app.data

/**
 * Merges a captured week-detail row into the stored one. With no stored row, the incoming row
 * is returned with `id` 0 for insertion; otherwise its non-null values overlay the stored row,
 * keeping the stored `id`. Returns null when the merge changes nothing.
 */
object WeekLineUpsert {

    fun payLine(existing: WeekPayLine?, incoming: WeekPayLine): WeekPayLine? {
        // Id 0 marks the row for insertion.
        if (existing == null) return incoming.copy(id = 0)
        val merged = existing.copy(
            cents = incoming.cents ?: existing.cents,
            lineOrder = incoming.lineOrder ?: existing.lineOrder,
            kind = incoming.kind ?: existing.kind,
        )
        // Null signals nothing to write when every incoming value is null or already stored.
        return merged.takeIf { it != existing }
    }

    fun summaryRow(existing: WeekSummaryRow?, incoming: WeekSummaryRow): WeekSummaryRow? {
        if (existing == null) return incoming.copy(id = 0)
        val merged = existing.copy(valueText = incoming.valueText ?: existing.valueText)
        return merged.takeIf { it != existing }
    }
}
