package com.quanetec.app.ui.insights

/**
 * What the analysis has to work from: how many deliveries, waits and offers
 * fall inside the last [windowDays] days, and [newestAt], the time of the
 * newest of them (0 when there are none).
 */
data class AiLiveness(
    val deliveries: Int = 0,
    val waits: Int = 0,
    val offers: Int = 0,
    val newestAt: Long = 0L,
    val windowDays: Int = 30,
) {
    /**
     * True if any of the three counts is above zero. When false, newestAt is 0 and must not be
     * shown as a date.
     */
    val hasEvidence: Boolean get() = deliveries > 0 || waits > 0 || offers > 0
}
