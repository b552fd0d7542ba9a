package com.quanetec.app.ui.capture

import com.quanetec.app.data.Reimbursement

/**
 * Filter + order a week's reimbursements for the review screen.
 *
 *  - Rows confirmed before [weekStart] are dropped; unconfirmed rows and rows confirmed within the
 *    current week stay.
 *  - The rest are sorted by date, and each is marked whether its date falls within [weekDates]
 *    (inclusive on both ends).
 */
fun reimbursementRows(
    rows: List<Reimbursement>,
    weekStart: Long,
    weekDates: Pair<String, String>,
): List<ReimbursementRow> {
    // Dates are compared as strings, so this assumes a form that sorts like the calendar, such as
    // yyyy-MM-dd; both ends count as in the week.
    val (start, end) = weekDates
    return rows
        .filterNot { it.confirmedAt != null && it.confirmedAt < weekStart }
        .sortedBy { it.date }
        .map {
            val date = it.date
            // A row kept because it is unconfirmed can still fall outside the week, so this flag
            // is needed as well as the filter.
            ReimbursementRow(it, date >= start && date <= end)
        }
}
