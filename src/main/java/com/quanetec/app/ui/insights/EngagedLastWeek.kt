package com.quanetec.app.ui.insights

/** Last week: engaged time, miles, pay, and its own Prop 22 standing. */
data class EngagedLastWeek(
    val seconds: Long = 0,
    val miles: Double = 0.0,
    val qualifyingCents: Int = 0,
    val reimbursementCents: Int = 0,
    val coverage: Prop22Coverage = Prop22Coverage(),
    val extra: WeekExtraPay = WeekExtraPay(),
) {
    /**
     * Reimbursement counts toward the qualifying total; both are Int cents, so a very large sum
     * would overflow.
     */
    val totalQualifyingCents: Int
        get() = qualifyingCents + reimbursementCents
}
