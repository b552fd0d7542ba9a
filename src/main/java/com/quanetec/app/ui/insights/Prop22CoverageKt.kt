@file:JvmName("Prop22CoverageKt")

package com.quanetec.app.ui.insights

import com.quanetec.app.data.EngagedSegment

/**
 * A delivery counts as measured when its timestamp falls inside an engaged
 * segment, widened by a two-minute margin on each side.
 */
const val PROP22_SEGMENT_SKEW_MS = 2 * 60_000L

/**
 * Empty timestamps return an all-zero coverage, which is not partial. With no segments, every
 * delivery counts as untracked.
 */
fun prop22Coverage(deliveryTimestamps: List<Long>, segments: List<EngagedSegment>): Prop22Coverage {
    if (deliveryTimestamps.isEmpty()) return Prop22Coverage()
    // Bounds are inclusive and widened by the skew: a segment from 10:00 to 10:30 covers
    // deliveries from 9:58 to 10:32.
    val untracked = deliveryTimestamps.count { ts ->
        segments.none { s ->
            ts >= s.startedAt - PROP22_SEGMENT_SKEW_MS && ts <= s.endedAt + PROP22_SEGMENT_SKEW_MS
        }
    }
    return Prop22Coverage(deliveryTimestamps.size, untracked)
}

/**
 * The note the card carries when coverage is partial, or null when every
 * delivery was measured. A positive top-up is described as a floor.
 */
fun prop22CoverageNote(c: Prop22Coverage, topUpCents: Int): String? {
    if (!c.isPartial) return null
    val missed = c.untracked
    val deliveries = c.deliveries
    val base = buildString {
        append("$missed of your $deliveries ")
        append(if (deliveries == 1) "delivery" else "deliveries")
        append(" this week ")
        append(if (missed == 1) "wasn't" else "weren't")
        append(" measured, so ")
        append(if (missed == 1) "its" else "their")
        append(" time and miles are missing from the numbers above.")
    }
    // Missing time and miles can only raise a top-up, so a positive one is a floor. A zero one
    // proves nothing.
    return if (topUpCents > 0) {
        "$base Your top-up is at least this much, and could be higher."
    } else {
        "$base That means this can't tell you whether you're owed a top-up — not that you aren't."
    }
}

/** Label for the weekly top-up cell — a floor is labelled as a floor. */
fun prop22TopUpLabel(c: Prop22Coverage): String =
    if (c.isPartial) "Prop 22 top-up (at least)" else "Prop 22 top-up"

/** Note for a week with no measured deliveries. */
fun prop22NothingTrackedNote(c: Prop22Coverage): String =
    if (c.isPartial) {
        "None of your ${c.deliveries} ${if (c.deliveries == 1) "delivery" else "deliveries"} this week " +
            "was measured, so Tipper has no time or miles on an order to work out a top-up from. " +
            "Only deliveries that start while Pay per hour is on and set up are measured. Check it in Settings."
    } else {
        "No measured deliveries yet this week (Mon–Sun). Time and miles are measured automatically from " +
            "when you accept an order to when you deliver it."
    }
