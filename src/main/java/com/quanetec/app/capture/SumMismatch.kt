package com.quanetec.app.capture

import kotlin.math.abs

/**
 * Diagnoses why a group's stated Total differs from the sum of the components we parsed. Purely
 * diagnostic: it only produces a [Report].
 *
 * A mismatch is explained by asking which single component would have to be wrong for the sum to
 * balance. If exactly one component equals the gap, that is the suspect.
 */
object SumMismatch {

    enum class Component { BASE, PEAK, TIP, MULTI, UNKNOWN }
    enum class Magnitude { CENTS, SUB_DOLLAR, DOLLAR_PLUS }

    /**
     * @param stated the Total the screen printed.
     * @param parsed what we actually recorded.
     */
    fun of(
        stated: Int,
        parsed: Int,
        base: Int,
        peak: Int,
        tips: List<Int>,
    ): Report {
        // The gap is unsigned, so "which component" and "how big" ignore the direction. For
        // example, stated 1250 and parsed 1000 give a gap of 250.
        val gapCents = abs(stated - parsed)
        // Equal totals fall through to "over", so a zero gap still reports a direction.
        val direction = if (parsed < stated) "under" else "over"

        // A component whose (non-zero) value equals the gap could account for the mismatch on its own.
        val explains = buildList {
            // The non-zero guard stops a zero component from "explaining" a zero gap.
            if (base != 0 && base == gapCents) add(Component.BASE)
            if (peak != 0 && peak == gapCents) add(Component.PEAK)
            // Any number of matching tips counts as a single TIP candidate, so two equal tips
            // never make the result MULTI.
            if (tips.any { it != 0 && it == gapCents }) add(Component.TIP)
        }

        val component = when (explains.size) {
            0 -> Component.UNKNOWN
            1 -> explains[0]
            else -> Component.MULTI  // e.g. a tip AND a peak are each the gap — ambiguous
        }

        // With a gap of 250, the bands are under 5 for CENTS, under 100 for SUB_DOLLAR, and
        // anything else is DOLLAR_PLUS. A gap of exactly 5 is SUB_DOLLAR.
        val magnitude = when {
            gapCents < 5 -> Magnitude.CENTS
            gapCents < 100 -> Magnitude.SUB_DOLLAR
            else -> Magnitude.DOLLAR_PLUS
        }

        return Report(direction, component, magnitude)
    }

    data class Report(
        val direction: String,           // "over" | "under"
        val component: Component,
        val magnitude: Magnitude,
    ) {
        override fun toString(): String =
            "direction=$direction, looksLike=${component.name.lowercase()}, " +
                "size=${magnitude.name.lowercase().replace('_', '-')}"
    }
}
