/*
 * Sorts wait samples against the wait range each one carried, counts each side, and turns the
 * counts into a verdict and display text. zoneContainment runs every sample through zoneSideOf,
 * drops those without a range, and takes the lean and the median bounds from the rest. The two
 * text functions read only the resulting ZoneContainment, so the empty default is valid input.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.WaitSample
import kotlin.math.floor
import kotlin.math.roundToInt

const val ZONE_VERDICT_Z = 1.96

/**
 * This is the smallest whole count above z squared: 1.96² = 3.8416, floored to 3, plus 1 gives 4.
 */
val ZONE_VERDICT_MIN_WAITS: Int = (ZONE_VERDICT_Z * ZONE_VERDICT_Z).let { floor(it).toInt() + 1 }

data class ZoneContainment(
    val waits: Int = 0,
    val inside: Int = 0,
    val above: Int = 0,
    val below: Int = 0,
    val indeterminate: Int = 0,
    val typicalLowMin: Int? = null,
    val typicalHighMin: Int? = null,
    val lean: ZoneLean = ZoneLean.NO_CLEAR_LEAN,
)

const val ZONE_RANGE_EDGE_TOLERANCE_S = 60

/**
 * Returns null when either bound is missing. Both ends allow a 60 s grace: for a 10–15 min range,
 * 960 s is INSIDE, 961 s is ABOVE and 539 s is BELOW.
 */
fun zoneSideOf(s: WaitSample): ZoneSide? {
    val low = s.zoneEstStartLowMin ?: return null
    val high = s.zoneEstStartHighMin ?: return null
    val beyondTop = s.waitSeconds > high * 60 + ZONE_RANGE_EDGE_TOLERANCE_S
    // A wait that ended with no offer only shows the offer would have come later, so it counts as
    // ABOVE once it has passed the top and is otherwise left unjudged.
    if (s.endedWhileWaiting) {
        return if (beyondTop) ZoneSide.ABOVE else ZoneSide.INDETERMINATE
    }
    return when {
        beyondTop -> ZoneSide.ABOVE
        s.waitSeconds < low * 60 - ZONE_RANGE_EDGE_TOLERANCE_S -> ZoneSide.BELOW
        else -> ZoneSide.INSIDE
    }
}

fun zoneContainment(spells: List<WaitSample>): ZoneContainment {
    val classified = spells.mapNotNull { s -> zoneSideOf(s)?.let { s to it } }
    if (classified.isEmpty()) return ZoneContainment()
    val waits = classified.size
    val bySide = classified.groupingBy { it.second }.eachCount()
    val inside = bySide[ZoneSide.INSIDE] ?: 0
    val above = bySide[ZoneSide.ABOVE] ?: 0
    // A lean is chosen only when the first value from wilsonBounds for that count exceeds one
    // half; otherwise the lean stays undecided.
    val lean = when {
        wilsonBounds(above, waits, ZONE_VERDICT_Z).first > 0.5 -> ZoneLean.LONGER
        wilsonBounds(inside, waits, ZONE_VERDICT_Z).first > 0.5 -> ZoneLean.HELD
        else -> ZoneLean.NO_CLEAR_LEAN
    }
    return ZoneContainment(
        waits = waits,
        inside = inside,
        above = above,
        below = bySide[ZoneSide.BELOW] ?: 0,
        indeterminate = bySide[ZoneSide.INDETERMINATE] ?: 0,
        typicalLowMin = medianMin(classified.map { it.first.zoneEstStartLowMin!! }),
        typicalHighMin = medianMin(classified.map { it.first.zoneEstStartHighMin!! }),
        lean = lean,
    )
}

/**
 * An even-sized list averages its two middle values and rounds ties up, so [10, 11] gives 11.
 */
fun medianMin(values: List<Int>): Int? {
    if (values.isEmpty()) return null
    val s = values.sorted()
    val m = s.size / 2
    return if (s.size % 2 == 1) s[m] else ((s[m - 1] + s[m]) / 2.0).roundToInt()
}

private fun waitWord(n: Int) = if (n == 1) "wait" else "waits"

fun zoneContainmentText(c: ZoneContainment): String? {
    if (c.waits == 0) return null
    val tally = "the offer came inside it in ${c.inside}, you waited past its top end in ${c.above}, " +
        "and the offer came before its bottom end in ${c.below}" +
        if (c.indeterminate > 0)
            "; ${c.indeterminate} ended with no offer before the range was up, so " +
                "${if (c.indeterminate == 1) "it can't" else "they can't"} be judged"
        else ""
    val lean = when (c.lean) {
        ZoneLean.LONGER -> "Offers took longer than DoorDash's range in most of your waits"
        ZoneLean.HELD -> "DoorDash's wait range held in most of your waits"
        ZoneLean.NO_CLEAR_LEAN -> "Not clear yet whether DoorDash's wait range holds for you"
    }
    val range = if (c.typicalLowMin != null && c.typicalHighMin != null)
        " Its range usually ran ${c.typicalLowMin}–${c.typicalHighMin} min." else ""
    return "$lean. Of your ${c.waits} ${waitWord(c.waits)} where DoorDash showed a range, $tally.$range"
}

fun zoneContainmentScope(c: ZoneContainment): String {
    val base = "Each wait is checked against the range DoorDash showed when that wait began — " +
        "every wait with a range, inside your zone or not."
    // The shortfall note appears only when there is no lean and fewer than 4 waits, so 1 wait asks
    // for 3 more.
    if (c.lean != ZoneLean.NO_CLEAR_LEAN || c.waits >= ZONE_VERDICT_MIN_WAITS) return base
    val more = ZONE_VERDICT_MIN_WAITS - c.waits
    return "$base It needs at least $more more ${waitWord(more)} before it can say either way."
}
