package com.quanetec.app.ui.insights

/**
 * The insights card's input: one immutable snapshot of the wait-hazard read. The card
 * renders what this carries and never folds the log itself.
 */
data class WaitShapeView(
    /** The engine's verdict for this read. */
    val state: WaitShapeState = WaitShapeState.THIN,
    /** Uncensored intervals in the window. */
    val events: Int = 0,
    /** Censored rows in the window (the still-open waits). */
    val censored: Int = 0,
    /** The MEMORYLESS floor, in minutes. */
    val floor: Int = 180,
    /** Hazard-weighted fresh sojourn, in minutes. */
    val freshMinutes: Double = 0.0,
    /**
     * Hazard-weighted sojourn including the still-open wait that has aged
     * [agedAtMinutes] minutes, in minutes.
     */
    val agedMinutes: Double = 0.0,
    /** Age of the open wait, in minutes. */
    val agedAtMinutes: Int = 0,
    /** Whether the minute figures may be rendered. */
    val minutesAreShowable: Boolean = false,
    /** Timestamp of the regime change, or null when there is none. */
    val changedAtMs: Long? = null,
    /** The regime the change reads from, or null when there is none. */
    val changedFrom: WaitShapeState? = null,

    /** The fitted window rate, per minute. */
    val kHat: Double = 0.0,
    /** Lower bound of the rate interval, per minute. */
    val kLowEntry: Double = 0.0,
    /** Upper bound of the rate interval, per minute. */
    val kHighEntry: Double = 0.0,

    /** The drift rule's look index over the same window fold. */
    val lookIndex: Int = 0,
    /** The rate fitted over the recent part of the window, per minute. */
    val windowedKHat: Double = 0.0,

    /** Legacy rows in the same window that are suspected of being real visits. */
    val legacySuspectRows: Int = 0,
    /** Whether excluding the [legacySuspectRows] rows flips the sign of the discrepancy. */
    val legacyFlipsSign: Boolean = false,
) {

    /** True when there is nothing to show yet. */
    val isAbsent: Boolean get() = state == WaitShapeState.THIN

    /** True when a non-thin read is the drift rule's first look. */
    val isFirstLook: Boolean
        get() = state != WaitShapeState.THIN && lookIndex == 1

    /** True for WAIT_IT_OUT, CUT_SHORT and MEMORYLESS reads. */
    val speaks: Boolean
        get() = state == WaitShapeState.WAIT_IT_OUT || state == WaitShapeState.CUT_SHORT ||
            state == WaitShapeState.MEMORYLESS

    /** The direction of the shape; null for states without one. */
    val lean: WaitLean?
        get() = when (state) {
            // WAIT_IT_OUT leans SOONER: the lean is read as the direction the shape points, and
            // the mapping is the reverse of what the state names alone suggest, so swapping these
            // two arms inverts every leaning read.
            WaitShapeState.WAIT_IT_OUT -> WaitLean.SOONER
            // CUT_SHORT leans LATER; MEMORYLESS, although it counts in speaks, falls to the else
            // arm with THIN and every other state, so a speaking read can still carry a null lean.
            WaitShapeState.CUT_SHORT -> WaitLean.LATER
            else -> null
        }
}
