package com.quanetec.app.capture

/**
 * Copy for the ongoing notification shown while the miles of a dash are being measured.
 */
object DashBanner {
    const val TITLE = "Tracking delivery miles"
    const val TEXT = "Measuring the miles of this dash"

    // the user-facing channel settings screen shows these; they say what the thing is
    const val CHANNEL_NAME = "Dash mileage"
    const val CHANNEL_DESC = "Shows while the miles of a whole dash are being measured"
}
