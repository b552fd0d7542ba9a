package com.quanetec.app.ui.capture

/** The steps a setup switch goes through, in order; OFF while the switch is off, READY when nothing is left. */
enum class SwitchStep { OFF, CAPTURE, APPEAR_ON_TOP, LOCATION, PRECISE, ALL_THE_TIME, ACTIVITY, READY }

/** The two setup switches: Pop-up info and Pay per hour. */
enum class SwitchKind { POPUP_INFO, PAY_PER_HOUR }

/** Offers seen and deliveries measured in the last 30 days; each null until loaded. */
data class SwitchCounts(val offers: Int?, val measured: Int?)

/** What Android currently grants the app, as the setup steps read it. */
data class SetupStatus(
    val accessibility: Boolean,
    val overlay: Boolean,
    val preciseLocation: Boolean,
    val foregroundLocation: Boolean,
    val backgroundLocation: Boolean,
    val activityRecognition: Boolean,
)
