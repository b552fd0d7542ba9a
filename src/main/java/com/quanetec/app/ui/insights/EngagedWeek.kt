package com.quanetec.app.ui.insights

/** Engaged time, miles and pay for one period, with its Prop 22 standing. */
data class EngagedWeek(
    val seconds: Long = 0,
    val miles: Double = 0.0,
    val qualifyingCents: Int = 0,
    val reimbursementCents: Int = 0,
    val coverage: Prop22Coverage = Prop22Coverage(),
    /** The week before this period, if known. */
    val lastWeek: EngagedLastWeek? = null,
) {
    /**
     * Same sum as last week's total, so the two periods compare on equal terms.
     */
    val totalQualifyingCents: Int
        get() = qualifyingCents + reimbursementCents
}
