package com.quanetec.app.ui.insights

/**
 * A demand forecast attached to the analytics dashboard.
 */
data class DashForecast(
    val state: ForecastState = ForecastState.NONE,
    val dayLabel: String = "",         // "tomorrow" / "Friday"
    val windowLabel: String = "",      // "6–10 PM"
    val area: String? = null,
    /** Center estimate ($/hr, cents). */
    val estHourlyCents: Int = 0,
    /** Low/high band ($/hr, cents). */
    val lowHourlyCents: Int = 0,
    val highHourlyCents: Int = 0,
    /** Near-term live rate and its band ($/hr, cents); null when absent. */
    val nowHourlyCents: Int? = null,
    val nowLowHourlyCents: Int? = null,
    val nowHighHourlyCents: Int? = null,
    val paceAssumed: Boolean = false,
    val paceBorrowed: Boolean = false,
    /** User's personal typical hourly rate, in cents. */
    val typicalHourlyCents: Int = 0,
    /** Whether the target window is already underway. */
    val imminent: Boolean = true,
    val soonFlat: Boolean = false,
    val windowHours: Int = 1,
    val basisCount: Int = 0,
    val winnerCount: Int = 0,
)
