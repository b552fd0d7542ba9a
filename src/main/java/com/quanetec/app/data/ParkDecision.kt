package com.quanetec.app.data

/** What to do with a tip that matched no pending capture (see TipperRepository.parkDecision). */
sealed class ParkDecision {
    /** The same sheet read again: already parked. */
    object SameSheet : ParkDecision()

    /** Park it as a new ready row. */
    object Insert : ParkDecision()

    /** Already parked without pay: fill the pay into [row]. */
    data class FillPay(val row: PendingCapture) : ParkDecision()
}
