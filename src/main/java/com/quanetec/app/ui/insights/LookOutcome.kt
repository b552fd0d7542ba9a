/*
 * Records a state and look index, plus where the state changed, what it changed from, and an event
 * count.
 */
package com.quanetec.app.ui.insights

data class LookOutcome(
    val state: WaitShapeState,
    val lookIndex: Int,
    val changedAtIndex: Int?,
    val changedFrom: WaitShapeState?,
    val events: Int
) {
    /**
     * True only for those two earlier states; a null changedFrom gives false.
     */
    val changedFromLean: Boolean
        get() = changedFrom == WaitShapeState.WAIT_IT_OUT
            || changedFrom == WaitShapeState.CUT_SHORT
}
