/*
 * Turns a RealPerMile summary into a Compose section and matching plain-text lines showing money
 * per mile over widening sets of miles. perMileLadder builds the rows from the nullable cent
 * figures. The composable, the at-rest list and the inline form all read that one list, so their
 * rows always agree. When hasFigure is false, perMileAbstention stands in for everything else;
 * otherwise the missing-rung note and the coverage line follow the rows. perMileRealInfo builds
 * explanatory paragraphs from a PerMileWeeks, adding last-week and all-time ladders only when
 * those summaries have a figure.
 */
package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.Money
import kotlin.math.roundToInt

/**
 * These strings are shared by the composable and the plain-text builders; the escaped dollar sign
 * keeps string templating from treating `$/mile` as a reference.
 */
const val PER_MILE_ACTIVE_LABEL = "\$/mile on active deliveries"
const val PER_MILE_DEAD_LABEL = "Including dead miles"
const val PER_MILE_HEADER = "This week"
const val PER_MILE_MILES_HEADER = "Miles"
const val PER_MILE_PAUSED_LABEL = "Including paused driving"

/**
 * The Miles section: a header row, then one row per ladder line (label, miles, $/mile), an optional
 * note for a missing active-deliveries line, and the coverage claim. Without a figure only the
 * abstention is shown.
 */
@Composable
fun PerMileLadderSection(r: RealPerMile) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // return@Column leaves only the Column's lambda, so the abstention qualifier is its sole
        // child and no header, rows or claim are emitted.
        if (!r.hasFigure) {
            Qualifier(perMileAbstention(r))
            return@Column
        }

        // Both fixed widths are reused by the header and every rung row, so the miles and $/mile
        // columns line up on their right edges while the label takes the remaining space.
        val milesWidth = 52.dp
        val figureWidth = 62.dp

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer takes the place of the label column, pushing both headers over
            // the fixed-width columns below them.
            Spacer(Modifier.weight(1f))
            Text(
                PER_MILE_MILES_HEADER,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                modifier = Modifier.width(milesWidth),
            )
            Text(
                PER_MILE_HEADER,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                modifier = Modifier.width(figureWidth),
            )
        }

        // Reached only when hasFigure is true. Rows appear in the order perMileLadder adds them.
        for (rung in perMileLadder(r)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    rung.label,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    rung.miles,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(milesWidth),
                )
                Text(
                    rung.figure,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(figureWidth),
                )
            }
        }

        // Explains a missing active-deliveries line.
        perMileMissingRungNote(r)?.let { Qualifier(it) }

        // What the ladder is spread over: the pay, the dashes Tipper recorded, and what was left out.
        CardClaim(perMileCoverage(r))
    }
}

/**
 * The ladder lines in order: active-delivery miles, all miles, and — only when more than 0.05 paused
 * miles were driven — miles including paused driving. A line without a figure is left out.
 */
fun perMileLadder(r: RealPerMile): List<PerMileFigure> = buildList {
    // Miles to one decimal place.
    fun formatMiles(d: Double): String = "%.1f".format(d)

    // Each rung depends on its cents value, not its miles: a null cents value drops the row even
    // when miles are known. For example, a null deliveryMilesCents with a non-null allMilesCents
    // yields a single "Including dead miles" row.
    r.deliveryMilesCents?.let {
        add(PerMileFigure(
            Money.formatCents(it), PER_MILE_ACTIVE_LABEL, formatMiles(r.deliveryMiles),
        ))
    }
    r.allMilesCents?.let {
        add(PerMileFigure(
            Money.formatCents(it), PER_MILE_DEAD_LABEL, formatMiles(r.allMiles),
        ))
    }
    // The paused rung needs both pausedMiles above 0.05 and a non-null withPausedCents.
    // perMileRealInfo tests the same 0.05 threshold when it describes this line.
    if (r.pausedMiles > 0.05) {
        r.withPausedCents?.let {
            add(PerMileFigure(
                Money.formatCents(it), PER_MILE_PAUSED_LABEL, formatMiles(r.withPausedMiles),
            ))
        }
    }
}

/**
 * The note shown when there is a figure but no active-deliveries line, or null otherwise.
 */
fun perMileMissingRungNote(r: RealPerMile): String? = when {
    // The hasFigure check keeps this note out of the abstention state, where the section shows
    // only the abstention text.
    r.hasFigure && r.deliveryMilesCents == null ->
        "No delivery this week had a distance shown for it yet, so the active-deliveries line waits for one."
    else -> null
}

fun perMileCoverage(r: RealPerMile): String {
    // earnedCents is fractional and is rounded to the nearest whole cent before formatting, so
    // 12345.6 becomes 12346. The suffix about deliveries outside the dashes is appended only when
    // untrackedDeliveries is above zero.
    val dashes = "${r.trackedDashes} ${plural(r.trackedDashes, "dash", "dashes")} Tipper recorded"
    val base = "${Money.formatCents(r.earnedCents.roundToInt())} paid across $dashes this week"
    return if (r.untrackedDeliveries > 0) {
        "$base · ${r.untrackedDeliveries} ${plural(r.untrackedDeliveries, "delivery", "deliveries")} " +
            "outside those dashes left out"
    } else base
}

/** Why there is no ladder, faithful to which part is missing. */
fun perMileAbstention(r: RealPerMile): String = when {
    // The branches are tested in order. Zero tracked dashes wins even if deliveries were counted;
    // next comes zero deliveries; otherwise the text blames missing miles.
    r.trackedDashes == 0 ->
        "No dash recorded start to finish this week yet — this fills in once Tipper records one."
    r.deliveries == 0 ->
        "Tipper recorded ${r.trackedDashes} ${plural(r.trackedDashes, "dash", "dashes")} this week, " +
            "but no delivery landed inside ${if (r.trackedDashes == 1) "it" else "them"} yet."
    else -> "No miles recorded in this week's dashes yet."
}

/**
 * Flattens each rung into label, miles and figure, then appends the coverage line. The
 * missing-rung note is not included.
 */
fun perMileAtRest(r: RealPerMile): List<String> =
    if (!r.hasFigure) listOf(perMileAbstention(r))
    else buildList {
        perMileLadder(r).forEach { add(it.label); add(it.miles); add(it.figure) }
        add(perMileCoverage(r))
    }

/**
 * The info detail for the Miles section: how to read the ladder, what counts, last week's ladder
 * and the ladder over every dash ever recorded.
 */
fun perMileRealInfo(w: PerMileWeeks): List<String> = buildList {
    add("Read down the ladder: the same money you were actually paid — tip, base and peak — " +
        "spread over more and more of the miles you really drove. First the delivery distances " +
        "DoorDash showed, then the empty miles between orders, then the miles while the dash was " +
        "paused. The drop from one line to the next is what your empty driving costs you per mile.")
    add("Every line is pooled — all the money over all the miles — not an average of per-delivery " +
        "rates. The first line is the one closest to the offer screen's \$/mi, with tips added in.")
    add("Only dashes Tipper recorded count, and a delivery outside one is left out together with " +
        "its miles — never money without the miles it cost." +
        (if (w.thisWeek.pausedMiles > 0.05)
            " Paused driving this week: ${"%.1f".format(w.thisWeek.pausedMiles)} mi."
        else " No paused driving this week, so the last line is not shown."))
    add("Where base or peak wasn't captured for a delivery, your own average for that part fills in " +
        "— the same rule Top areas uses. Any offered \$/mi further down is a different figure: " +
        "DoorDash's advertised pay over its advertised distance, tips left out, averaged per offer.")
    // Both optional paragraphs check hasFigure first, so a ladder with no figure is never written
    // out.
    if (w.lastWeek.hasFigure) {
        add("Last week: ${ladderInline(w.lastWeek)} " +
            "(${w.lastWeek.trackedDashes} ${plural(w.lastWeek.trackedDashes, "dash", "dashes")} " +
            "Tipper recorded).")
    }
    if (w.allTime.hasFigure) {
        val allWords =
            "Since Tipper started recording dashes: ${ladderInline(w.allTime)} — " +
                "${Money.formatCents(w.allTime.earnedCents.roundToInt())} across " +
                "${w.allTime.trackedDashes} ${plural(w.allTime.trackedDashes, "dash", "dashes")} " +
                "Tipper recorded" +
                if (w.allTime.untrackedDeliveries > 0)
                    "; ${w.allTime.untrackedDeliveries} earlier deliveries came before that and are left out."
                else "."
        add(allWords)
    }
}

/**
 * Joins only the figures, for example A and B become "A → B/mi". With an empty ladder the result
 * is just "/mi", which is why callers check hasFigure first.
 */
fun ladderInline(r: RealPerMile): String =
    perMileLadder(r).joinToString(" → ") { it.figure } + "/mi"
