package com.quanetec.app.capture

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs

/**
 * Extra promises read from an offer screen: a **deliver-by** deadline, whether the
 * total "will be higher", and how many pickup stores the card lists.
 *
 * Each accessor resolves independently — malformed input yields nulls +
 * [Riders.unparsedShape], never a crash.
 */
object OfferRiders {

    /** Matches a whole "Deliver by h:mm AM/PM" line. */
    private val DELIVER_BY = Regex("""^Deliver by ((1[0-2]|[1-9]):([0-5]\d) ([AP])M)$""")

    /**
     * A rolled-over deliver-by time further than this in the future is dropped.
     */
    const val ROLLOVER_MAX_MS = 12 * 60 * 60 * 1000L

    /**
     * The riders of one offer screen.
     *
     * - [deliverByAt]: the deliver-by time resolved against the capture time, see [resolve].
     *   [deliverByText] is the raw "11:59 PM" form, for display.
     * - [unparsedShape]: a line starting "Deliver by" matched no known shape.
     * - [totalWillBeHigher]: whether the first "$" line says "Total will be higher";
     *   null when there is no such line.
     * - [pickupStoreCount]: number of pickup-store names; null when there is no
     *   "Customer dropoff" entry or no store name.
     */
    data class Riders(
        val deliverByAt: Long?,
        val deliverByText: String?,
        val unparsedShape: Boolean,
        val totalWillBeHigher: Boolean?,
        val pickupStoreCount: Int?,
    )

    fun read(nodes: List<CapturedNode>, capturedAt: Long, zone: ZoneId = ZoneId.systemDefault()): Riders {
        val texts = nodes.filter { it.viewId == "text_field" }.mapNotNull { it.text?.trim() }

        val dueLine = texts.firstOrNull { it.startsWith("Deliver by") }
        val m = dueLine?.let { DELIVER_BY.matchEntire(it) }
        val due = m?.let {
            // The modulo maps 12 to 0 before the PM shift, so "12:30 AM" becomes 00:30 and "12:15
            // PM" becomes 12:15.
            val h12 = it.groupValues[2].toInt() % 12
            val min = it.groupValues[3].toInt()
            val wall = LocalTime.of(if (it.groupValues[4] == "P") h12 + 12 else h12, min)
            resolve(wall, capturedAt, zone)
        }

        /**
         * Only the first line with a "$" is consulted; a "Total will be higher" note on a later
         * line is not seen.
         */
        val tipLine = texts.firstOrNull { "$" in it }
        val tip = tipLine?.let {
            it.contains("Total will be higher", ignoreCase = true)
        }

        return Riders(
            deliverByAt = due,
            deliverByText = m?.groupValues?.get(1),
            unparsedShape = dueLine != null && m == null,
            totalWillBeHigher = tip,
            pickupStoreCount = pickupStoreCount(nodes),
        )
    }

    /**
     * The instance of [time] nearest to [capturedAt] (yesterday, today or tomorrow); if that
     * one is already past, the following day's instance. `null` when the result is not after
     * [capturedAt], or when a rolled-over instance is more than [ROLLOVER_MAX_MS] away.
     */
    fun resolve(time: LocalTime, capturedAt: Long, zone: ZoneId): Long? {
        val today = Instant.ofEpochMilli(capturedAt).atZone(zone).toLocalDate()
        // Yesterday and tomorrow are included for captures near midnight. Captured at 23:50,
        // "Deliver by 12:10 AM" picks tomorrow's 00:10, 20 minutes ahead, over today's 00:10,
        // which is almost a day back.
        val candidates = (-1L..1L).map { ZonedDateTime.of(today.plusDays(it), time, zone).toInstant().toEpochMilli() }
        val nearest = candidates.minBy { abs(it - capturedAt) }
        // Captured at 14:00 with "Deliver by 1:00 PM", today's 13:00 is nearest but past.
        // Tomorrow's 13:00 lies 23 hours ahead, beyond the 12-hour limit, so the result is null.
        if (nearest < capturedAt) {
            // The nearest instance is past: roll to the day after it.
            val tomorrow = Instant.ofEpochMilli(nearest).atZone(zone).toLocalDate().plusDays(1)
            val rolled = ZonedDateTime.of(tomorrow, time, zone).toInstant().toEpochMilli()
            // The "after capture" test is repeated because ZonedDateTime can move a wall time that
            // falls in a DST gap.
            return rolled.takeIf { it - capturedAt <= ROLLOVER_MAX_MS && it > capturedAt }
        }
        // A deadline equal to the capture instant counts as not after it and gives null.
        return nearest.takeIf { it > capturedAt }
    }

    /**
     * Number of non-empty `display_name` texts other than "Customer dropoff". `null` when
     * no "Customer dropoff" entry is present or the count is zero.
     */
    fun pickupStoreCount(nodes: List<CapturedNode>): Int? {
        val names = nodes.filter { it.viewId == "display_name" }.mapNotNull { it.text?.trim() }
        // Without a "Customer dropoff" entry the display names are not taken as a store list at
        // all.
        if (names.none { it == "Customer dropoff" }) return null
        return names.count { it.isNotEmpty() && it != "Customer dropoff" }.takeIf { it > 0 }
    }
}
