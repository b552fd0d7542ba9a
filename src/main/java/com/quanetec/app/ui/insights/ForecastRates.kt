package com.quanetec.app.ui.insights

/** Per-hour demand rates for one day-of-week; [assumed] marks the uniform placeholder,
 *  [borrowed] a day with no events of its own. */
data class ForecastRates(
    val byHour: DoubleArray,
    val assumed: Boolean,
    val borrowed: Boolean,
)
