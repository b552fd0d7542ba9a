package com.quanetec.app.capture

/**
 * A remembered known reading in cents together with its capture time, so a consumer can
 * tell how old the reading is before using it.
 */
data class PendingKnown(val capturedAt: Long, val cents: Int)
