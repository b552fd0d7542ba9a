@file:JvmName("WeekExtraPayKt")

package com.quanetec.app.ui.insights

import com.quanetec.app.data.Money
import com.quanetec.app.data.WeekPayLine

// Column text marking a row as belonging to last week only.
const val WEEK_EXTRA_NOT_YET = "last week only"

/**
 * Turns the week's pay lines into extras, leaving out lines of kind "known".
 */
fun weekExtraPay(lines: List<WeekPayLine>): WeekExtraPay {
    // No lines at all means nothing was read, which is kept apart from lines that were all known.
    if (lines.isEmpty()) return WeekExtraPay()
    // Only the exact kind "known" is dropped; any other kind, including an unfamiliar one, is
    // shown.
    val free = lines.filter { it.kind != "known" }
    val out = free.map { WeekExtraLine(it.label, it.cents) }
    return if (out.isEmpty()) WeekExtraPay(WeekExtraState.NONE_SHOWN)
    else WeekExtraPay(WeekExtraState.LINES, out)
}

/**
 * One line's money cell — its own cents when they were read, the
 * not-readable word when they weren't.
 */
fun weekExtraCell(line: WeekExtraLine): String =
    line.cents?.let(Money::formatCents) ?: "not readable"

// Last week's top-up estimate together with DoorDash's extra lines. Null unless
// there are extra lines to mention.
fun prop22LastWeekComparison(
    estimateCents: Int?,
    partial: Boolean,
    extra: WeekExtraPay,
): String? {
    // Only a week with extra lines gets this text, so a null estimate alone never produces a
    // message.
    if (extra.state != WeekExtraState.LINES) return null
    // Several lines are joined with " and " and each label is quoted as printed.
    val theirs = extra.lines.joinToString(" and ") { "\"${it.label}\" of ${weekExtraCell(it)}" }
    val tail = " \u00b7 DoorDash listed a line it calls $theirs. What that line " +
        "is for hasn't been confirmed, so Tipper doesn't add it to your Earned " +
        "total or to your pay per hour or per mile."
    // A partial estimate is worded as a lower bound.
    val head = when {
        estimateCents == null ->
            "Last week: Tipper didn't track last week's driving, so it has no top-up estimate"
        partial -> "Last week: Tipper estimated a top-up of at least ${Money.formatCents(estimateCents)}"
        else -> "Last week: Tipper estimated a top-up of ${Money.formatCents(estimateCents)}"
    }
    return head + tail
}

/**
 * The week's extras as insights-card rows, one per line.
 */
fun weekExtraRows(extra: WeekExtraPay): List<TableRow> {
    // No rows unless there are extra lines to list.
    if (extra.state != WeekExtraState.LINES) return emptyList()
    return extra.lines.map { line ->
        TableRow(
            line.label,
            listOf(WEEK_EXTRA_NOT_YET, weekExtraCell(line)),
            note = "DoorDash's own line, as it printed it — not added into Earned",
        )
    }
}
