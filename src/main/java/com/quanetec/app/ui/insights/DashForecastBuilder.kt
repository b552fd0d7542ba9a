/*
 * Turns recent delivery times into an hourly pace and passes it, with the anchor hour and weekday,
 * to the forecast builder.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.ForecastDelivery
import com.quanetec.app.data.ForecastWaitExposure

/**
 * The day label becomes "today" when DOW has no entry for anchors.dow.
 */
internal fun buildDashForecast(
    events: List<ForecastDelivery>, waits: List<ForecastWaitExposure>,
    paceDeliveryTimes: List<Long>, anchors: InsightsAnchors,
) = buildForecast(
    events, waits, paceDeliveriesPerHour(paceDeliveryTimes), anchors.hour,
    anchors.dow, DOW.getOrElse(anchors.dow) { "today" },
)
