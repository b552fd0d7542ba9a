package com.quanetec.app.ui.insights

/**
 * The where-to-wait board: the ranked spots, or why it abstains. totalWaitHours is the waiting
 * where a stay was placed; allWaitHours is all waiting.
 */
data class WhereToWaitView(
    val spots: List<WaitSpot> = emptyList(),
    val cellDegrees: Double = 0.0,
    val coverage: Double = 0.0,
    val standsOut: Boolean = false,
    val totalWaitHours: Double = 0.0,
    val allWaitHours: Double = 0.0,
    val confidence: SpotConfidence = SpotConfidence.UNKNOWN,
    val timing: BoardTiming? = null,
    val onWageBasis: Boolean = false,
    val abstention: String? = null,
    val gate: BoardGate? = null,
    val spotsShort: Int = 0,
) {
    /** A board to show: no abstention and at least one ranked spot. */
    val canSpeak: Boolean get() = abstention == null && spots.any { it.ranked }
}
