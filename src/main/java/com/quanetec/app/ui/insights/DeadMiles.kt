package com.quanetec.app.ui.insights

/**
 * Dead-mile snapshot for the Trends insights surface.
 */
data class DeadMiles(
    val state: DeadMilesState = DeadMilesState.NONE,
    val idleMiles: Double = 0.0,
    /** Distance-measured travel spells. */
    val measuredSpells: Int = 0,
    /** Travel spells with no distance number. */
    val unmeasurableSpells: Int = 0,
    /** Measured spells with no recorded trail. */
    val untrailedSpells: Int = 0,
    val longGapLegs: Int = 0,
    /** Travel spells with no countable idle-time basis. */
    val uncountedTimeSpells: Int = 0,
    val firstObservedMs: Long = 0L,
    val lastObservedMs: Long = 0L,
)
