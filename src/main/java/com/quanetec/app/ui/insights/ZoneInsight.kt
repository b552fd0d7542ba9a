package com.quanetec.app.ui.insights

/** Zone stats for Insights, with sample counts in and out of the zone and the wait-range containment. */
data class ZoneInsight(
    val stats: List<ZoneStat> = emptyList(),
    val hasZone: Boolean = false,
    val inZoneSamples: Int = 0,
    val outOfZoneSamples: Int = 0,
    val containment: ZoneContainment = ZoneContainment(),
)
