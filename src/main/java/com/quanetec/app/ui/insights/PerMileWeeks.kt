/*
 * Holds RealPerMile figures for this week, last week and all time.
 */
package com.quanetec.app.ui.insights

data class PerMileWeeks(
    val thisWeek: RealPerMile = RealPerMile(),
    val lastWeek: RealPerMile = RealPerMile(),
    val allTime: RealPerMile = RealPerMile()
)
