package com.quanetec.app.ui.insights

/** Events per hour; zero when no hours were logged. */
data class RateCell(val events: Int, val hours: Double) { val rate: Double get() = if (hours > 0) events / hours else 0.0 }
