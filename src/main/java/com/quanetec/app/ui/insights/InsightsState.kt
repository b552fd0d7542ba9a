package com.quanetec.app.ui.insights

/** The view state: deliveries ranked by weekday and by time of day, and how many offers there are. */
data class InsightsState(
    val areasByDay: Ranked<WhenStat> = Ranked(),
    val areasByPeriod: Ranked<WhenStat> = Ranked(),
    val totalOffers: Int = 0,
)
