package com.quanetec.app.capture

/**
 * Builds log crumb strings for earnings lines that were dropped. Only the shape of the
 * screen text ([ReconRedact.shapeOf]) goes into the crumb, never the raw text.
 */
object ScreenCrumbs {

    /** The payout label matched no known kind and was ignored. */
    fun otherLineIgnored(label: String): String =
        "earnings: unrecognised Other line ignored (label=${ReconRedact.shapeOf(label)})"

    /** The reimbursement's date text couldn't be resolved, so the line was skipped. */
    fun reimbursementDateUnresolved(dateText: String): String =
        "earnings: reimbursement date unresolved, skipped (date=${ReconRedact.shapeOf(dateText)})"
}
