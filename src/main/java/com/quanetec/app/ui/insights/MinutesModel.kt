package com.quanetec.app.ui.insights

/** Linear time model: minutes = interceptMin + slopeMinPerMile * miles. */
data class MinutesModel(
    val slopeMinPerMile: Double,  // extra minutes per extra mile
    val interceptMin: Double,     // minutes at ~0 mi
    val n: Int,                   // deliveries the fit used
    val residualSdMin: Double,    // spread of the fit's residuals, in minutes
) {
    /** Predicted minutes, never below one minute. */
    fun minutesFor(miles: Double): Double =
        (interceptMin + slopeMinPerMile * miles).coerceAtLeast(1.0)
}
