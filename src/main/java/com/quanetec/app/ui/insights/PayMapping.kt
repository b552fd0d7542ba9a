package com.quanetec.app.ui.insights

/**
 * What the money ACTUALLY became for one driver, learned from logged shown→take outcomes: a realized
 * fraction per shown-pay BUCKET, the lower bucket edges the breakpoints. It is the INPUT a policy uses
 * to turn a posted pay into what would be credited.
 */
data class PayMapping(
    /** (lower shown-pay bucket edge in cents, mean realized fraction) per bucket. */
    val bands: List<Pair<Int, Double>>,
    val n: Int
) {
    /**
     * What shown pay maps to, taken against the ceiling: realized = max over bands the pay clears of
     * the pay capped just below the next band's edge × that band's take fraction.
     */
    fun realizedFor(shownCents: Int): Double {
        // Stays 0.0 when bands is empty or the pay is below the first edge.
        var best = 0.0
        for ((i, band) in bands.withIndex()) {
            val (upper, fraction) = band
            // This assumes bands are sorted ascending by edge, so the first edge above the pay
            // ends the scan.
            if (shownCents < upper) break
            // The last band is uncapped. With bands (0,0.5),(1000,0.8) and shown 1500, the values
            // are 999×0.5=499.5 and 1500×0.8=1200, so the result is 1200.
            val cap = bands.getOrNull(i + 1)?.let { it.first - 1 } ?: shownCents
            val value = minOf(shownCents, cap) * fraction
            if (value > best) best = value
        }
        return best
    }
}
