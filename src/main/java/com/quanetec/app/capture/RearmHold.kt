package com.quanetec.app.capture

import com.quanetec.app.data.PendingCapture
import com.quanetec.app.data.ReturnPay

/** Re-arms the return-leg hold for a pending capture. */
internal class RearmHold(private val capture: AccessibilityCapture) : (PendingCapture) -> Unit {
    /**
     * The hold stamp is derived by ReturnPay from the whole pending capture, not taken from one
     * field.
     */
    override fun invoke(it: PendingCapture) =
        capture.returnLeg.rearm(it.storeLabel, it.displayAddress, ReturnPay.stampOf(it))
}
