package com.quanetec.app.data

/** Delivery record used by forecasts. */
data class ForecastDelivery(
    val ts: Long,
    val baseCents: Int?,
    val peakCents: Int?,
    val tipCents: Int?,
    val addr: String,
    val dow: Int
)
