package com.quanetec.app.ui.map

/**
 * Color scale for the heatmap. To keep colors stable as the data accumulates and
 * to resist single outliers, the range is built from the 5th and 95th percentiles
 * rather than from the raw minimum/maximum (see [heatScale]).
 */
data class HeatScale(
    /** Ramp floor. */
    val lo: Float,
    /** Ramp range; at least the requested minimum span, keeps sensitivity to small differences. */
    val span: Float,
) {
    /** Position 0..1 on the ramp: 0 = noticeably below, 1 = noticeably above. */
    fun rel(value: Float): Float = ((value - lo) / span).coerceIn(0f, 1f)
}
