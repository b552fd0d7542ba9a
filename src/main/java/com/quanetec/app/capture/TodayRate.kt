package com.quanetec.app.capture

/**
 * Today's $/hr as read from the screen, in cents per hour (null when not available), together with the
 * gate label describing it.
 */

data class TodayRate(val perHourCents: Double?, val gate: String)
