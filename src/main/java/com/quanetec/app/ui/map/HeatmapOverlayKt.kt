@file:JvmName("HeatmapOverlayKt")

package com.quanetec.app.ui.map

/** Below this sample size, use min/max instead of percentiles. */
private const val PCTL_MIN_N = 12

/**
 * @param minSpan minimum span of the scale: without it, color on a dead-flat
 * field would stretch noise into hotspots.
 */
fun heatScale(values: List<Int>, minSpan: Float): HeatScale {
    // Empty input throws on first() or last(); callers must pass at least one value.
    val s = values.sorted()
    val lo: Float
    val hi: Float
    if (s.size >= PCTL_MIN_N) {
        lo = percentile(s, 0.05f)
        hi = percentile(s, 0.95f)
    } else {
        lo = s.first().toFloat()
        hi = s.last().toFloat()
    }
    // A flat series gives hi = lo; span then becomes minSpan, centred on that value, so rel is 0.5
    // and not a divide by zero.
    val span = maxOf(hi - lo, minSpan)
    // Scale centered on the middle of lo..hi, widened to at least minSpan.
    return HeatScale((hi + lo) / 2f - span / 2f, span)
}

private fun percentile(sorted: List<Int>, p: Float): Float {
    // Linear interpolation between ranks: with 20 values, p = 0.95 gives pos 18.05, mixing 5% of
    // the 20th value into the 19th.
    val pos = p * (sorted.size - 1)
    val i = pos.toInt()
    // Guards p = 1 (and float rounding), where i + 1 would be past the end.
    if (i >= sorted.size - 1) return sorted.last().toFloat()
    return sorted[i] + (sorted[i + 1] - sorted[i]) * (pos - i)
}
