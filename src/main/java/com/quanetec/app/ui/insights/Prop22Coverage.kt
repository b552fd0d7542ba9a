package com.quanetec.app.ui.insights

/**
 * How many of a week's deliveries were measured, i.e. fell inside an
 * engaged segment.
 */
data class Prop22Coverage(
    /** Deliveries counted that week. */
    val deliveries: Int = 0,
    /** ...that have no engaged segment bracketing them, so never measured. */
    val untracked: Int = 0
) {
    /**
     * Partial as soon as one delivery went unmeasured, even if most were measured.
     */
    val isPartial: Boolean get() = untracked > 0
}
