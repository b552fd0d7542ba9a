package com.quanetec.app.ui.insights

import kotlin.math.ceil
import kotlin.math.max

/**
 * This and the no-lean phrase share the same text, so a card shows identical words in both cases.
 */
const val CANT_TELL_YET = "can't tell yet"
const val NOTHING_NEW_YET = "nothing new yet"
const val NO_LEAN_YET = "can't tell yet"
const val NO_SPOT_HIGHLIGHTED_YET = "no spot highlighted yet"

/**
 * Phrases naming what is still missing for cards that don't speak yet,
 * so a card always says what closes its gap.
 */
fun offerJudgeNeed(j: OfferJudgment): String? {
    // Without a gate, the no-lean phrase shows only when the card can speak yet leans neither way;
    // otherwise there is nothing to add.
    val gate = j.gate ?: return if (j.canSpeak && !j.selectivityWins && !j.selectivityLoses) NO_LEAN_YET else null
    return when (gate) {
        // A shortfall of 15 or more points to the Pay per hour setting instead of printing a large
        // count.
        JudgeGate.TRACKED_DELIVERIES -> if (j.gateShort >= 15)
            "measured deliveries needed — check Pay per hour in Settings"
        else "at least ${j.gateShort} more measured ${plural(j.gateShort, "delivery", "deliveries")}"
        JudgeGate.MATCHED_OFFERS -> "${j.gateShort} more ${plural(j.gateShort, "offer", "offers")} matched to a delivery"
        JudgeGate.TRACKED_WAITING -> "tracked waiting between offers needed"
        JudgeGate.PRICED_OFFERS -> "${j.gateShort} more ${plural(j.gateShort, "offer", "offers")} with pay and distance"
        JudgeGate.OFFER_ARRIVALS -> "a wait that ends in an offer"
    }
}

fun whereToWaitNeed(v: WhereToWaitView): String? {
    // With no gate, only an unknown confidence still reports that no spot is highlighted.
    val gate = v.gate ?: return if (v.confidence == SpotConfidence.UNKNOWN) NO_SPOT_HIGHLIGHTED_YET else null
    return when (gate) {
        BoardGate.LOCATED_OFFERS -> "offers with a location needed"
        BoardGate.FEW_STAYS -> "more waiting while parked in one place"
        BoardGate.COVERAGE -> "more offers at spots you wait at often"
        BoardGate.SPOTS -> "${v.spotsShort} more ${plural(v.spotsShort, "spot", "spots")} with 3+ parked waits and an offer"
        BoardGate.RATEABLE -> "a spot with both offers and waiting needed"
    }
}

fun waitShapeNeed(v: WaitShapeView): String? {
    if (v.speaks) return null
    // Absent states count toward the floor; the rest toward the card's next look.
    val n = if (v.isAbsent) max(0, v.floor - v.events) else max(0, waitShapeNextLook(v) - v.events)
    // At zero missing waits, only the no-lean state still gets a phrase.
    if (n == 0) return if (v.state == WaitShapeState.NO_LEAN_YET) NO_LEAN_YET else null
    val need = "$n more ${plural(n, "wait that ends", "waits that end")} in an offer"
    return if (v.isAbsent) need else "looks again after $need"
}

/** What the Liveness card is missing; null once it has evidence. */
fun livenessNeed(v: AiLiveness): String? =
    if (v.hasEvidence) null else "nothing new yet"

/** The explanation lines for a signal's dot. */
fun signalDotLines(): List<String> = listOf(
    "A dot glows when the sentence beside it has a finding behind it, and sits still when it has none yet. Every card the AI works on carries one, and it reads one of three ways. Breathing: the card has a finding to tell you.",
    "Still, with a count beside it (\"3 more waits that end in an offer\"): not enough yet — the count is what's missing.",
    "Still, with a phrase beside it (\"not clear of your average yet\"): it has checked, and your record doesn't show a clear pattern yet. That is an answer, not a fault. Cards with no dot are plain arithmetic.",
)

/**
 * The event count where the Wait-shape card next gets a look: the floor grown
 * by 1.25 for each look so far, rounded up.
 */
fun waitShapeNextLook(v: WaitShapeView): Int {
    // With floor 20 and two looks so far, 20 × 1.25 × 1.25 = 31.25, which rounds up to 32.
    var next = v.floor.toDouble()
    repeat(v.lookIndex) { next *= 1.25 }
    return ceil(next).toInt()
}

/**
 * Zero takes the plural form, as in "0 more spots".
 */
internal fun plural(n: Int, one: String, many: String): String =
    if (n != 1) many else one
