package com.quanetec.app.capture

import com.quanetec.app.data.ReturnPay
import com.quanetec.app.data.ServiceLocator

/** Holds the return leg and tells [ReturnLeg] whether anything was held. */
internal suspend fun holdForReturn(
    hold: ReturnLeg.HoldRequest,
    capture: AccessibilityCapture,
) {
    val repository = ServiceLocator.repository
    val result = repository.holdForReturn(hold.store, hold.street, hold.legSeenAt)
    // Any outcome except NOTHING_HELD counts as held, so a new hold outcome is reported as held
    // too.
    capture.returnLeg.onHoldResult(result != ReturnPay.Hold.NOTHING_HELD)
}
