package com.quanetec.app.ui.insights

import com.quanetec.app.data.Money
import com.quanetec.app.data.TipTotals

// Cell text shown when a week's tips are not known yet.
internal const val TIP_CELL_UNKNOWN = "not known"

/** Tip-rate cell: "none yet" for an empty week, "not known" when no tipped deliveries are known,
 *  otherwise tippedCount as a percentage of knownTippedCount. */
internal fun tipRateCell(tippedCount: Int, knownTippedCount: Int, deliveries: Int): String = when {
    // An empty week wins over missing tip data, so a week with no deliveries reads "none yet" even
    // when knownTippedCount is also zero.
    deliveries == 0 -> "none yet"
    // Guards the division below; with 3 tipped of 4 known the cell reads "75%", the percentage
    // truncated by integer division.
    knownTippedCount == 0 -> TIP_CELL_UNKNOWN
    else -> "${tippedCount * 100 / knownTippedCount}%"
}

/** Tip-amount cell: "none yet" for an empty week, "not known" for a missing amount, otherwise the
 *  formatted amount. */
internal fun tipCentsCell(cents: Int?, deliveries: Int): String = when {
    deliveries == 0 -> "none yet"
    // Checked only after the empty-week case, so a null amount in a week without deliveries still
    // reads "none yet".
    cents == null -> TIP_CELL_UNKNOWN
    else -> Money.formatCents(cents)
}

/** Tip-total cell of a week: "not known" when the week has deliveries but no counted tips,
 *  otherwise the formatted total. */
internal fun tipTotalCell(w: TipTotals): String =
    if (w.deliveries > 0 && w.tipsCountedCount == 0) TIP_CELL_UNKNOWN
    else Money.formatCents(w.totalTipCents)
