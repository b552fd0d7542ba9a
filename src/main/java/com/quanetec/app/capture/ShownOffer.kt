package com.quanetec.app.capture

/** An offer that was shown, with when it was captured and its pay. */
data class ShownOffer(val capturedAt: Long, val payCents: Int)
