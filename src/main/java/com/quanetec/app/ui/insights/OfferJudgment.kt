package com.quanetec.app.ui.insights

/**
 * Offer judgment — the decision support we offer.
 *
 * The headline numbers use your learned model's estimate. The policy / profit lines are a separate
 * opinionated layer. It abstains (see [abstention]) rather than speak without enough policies to compare.
 */
data class OfferJudgment(
    val offers: Int = 0,
    /** Your "worth my time" bar, ¢/hr, from history (what you actually bother driving for). */
    val barPerHourCents: Double = 0.0,
    /** Accepted offers that paid below [barPerHourCents]. */
    val belowBar: Int = 0,
    // Window interpretation — the frame from which your values come.
    val availableHours: Double = 0.0, val engagedHours: Double = 0.0, val arrivalsPerHour: Double = 0.0,
    // The learned model's estimate.
    val minutes: MinutesModel? = null,
    val duration: DurationModel? = null,
    val pricedByAllowance: Int = 0,
    // YOUR pay mapping: the shown → probable take curve learned from your logged outcomes (null until
    // enough paired outcomes). This is the INPUT to a policy, not the policy itself.
    val payMapping: PayMapping? = null,
    // The scored decision; the first entry is the baseline the others are compared against.
    val policies: List<PolicyResult> = emptyList(),
    val abstention: String? = null,
    // The decision gate run over your recent judgments.
    // null until enough paired outcomes. `gateShort` = valid samples short of the generalization floor.
    val gate: JudgeGate? = null,
    val gateShort: Int = 0,
) {
    /**
     * Speaking needs no abstention and at least one policy beyond the baseline at index 0, since
     * with only the baseline there is nothing to compare.
     */
    val canSpeak: Boolean get() = abstention == null && policies.size > 1
    /**
     * The baseline is skipped because it would only be compared with itself. A policy counts as a
     * win only if both its monthly delta and its low-bound delta are positive, so an uncertain
     * gain does not qualify.
     */
    val selectivityWins: Boolean get() = policies.drop(1).any { it.deltaPerMonthCents > 0 && it.deltaLowCents > 0 }
    /** The model says setting a high bar LOSES money every month — so we must not suggest selecting. */
    val selectivityLoses: Boolean get() = policies.size > 1 && policies.drop(1).all { it.deltaHighCents < 0 }
}
