package com.quanetec.app.ui.insights

/**
 * One window's IRS deduction figure.
 */
data class MileageValuation(
    val deductionCents: Int = 0,
    /** Miles that could not be given a rate. */
    val unvaluedMiles: Double = 0.0,
    /** The rate periods used. */
    val ratesUsed: List<IrsRatePeriod> = emptyList(),
) {
    /** Plain-words rate summary, one "(year IRS rate)" group per year, newest first. */
    val rateSummary: String get() {
        // An empty summary is returned when no rate period was used, so callers get no "( IRS
        // rate)" fragment.
        if (ratesUsed.isEmpty()) return ""
        // Group periods by year for the "(year rate)" suffix.
        val byYear = ratesUsed.groupBy { it.year }
        // Years are newest first; within a year periods keep their input order, and a full
        // January–December period prints no month range.
        return byYear.entries.sortedByDescending { it.key }.joinToString("; ") { (year, periods) ->
            val rates = periods.map { p ->
                val range = if (p.fromMonth == 1 && p.toMonth == 12) "" else
                    " ${MONTHS[p.fromMonth - 1]}–${MONTHS[p.toMonth - 1]}"
                "${p.centsLabel}$range"
            }.joinToString(" and ")
            "$rates ($year IRS rate${if (periods.size > 1) "s" else ""})"
        }
    }
}
