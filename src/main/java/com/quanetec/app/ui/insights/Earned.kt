package com.quanetec.app.ui.insights

/**
 * Earnings in cents, split into base + peak, tip and reimbursement.
 */
data class Earned(
    val basePeakCents: Int = 0,
    val tipCents: Int = 0,
    val reimbursementCents: Int = 0,
) {
    /**
     * Int cents overflow past about 21 million dollars in total.
     */
    val totalCents: Int get() = basePeakCents + tipCents + reimbursementCents
}
