package com.quanetec.app.data

/** Aggregate wait exposure per (dow, hour) cell: number of [events] and total [exposureSec]. */
data class ForecastWaitExposure(val dow: Int, val hour: Int, val events: Int, val exposureSec: Long)
