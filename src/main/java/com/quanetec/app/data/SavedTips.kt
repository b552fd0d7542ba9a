package com.quanetec.app.data

import com.quanetec.app.capture.StoreTip

/**
 * A read-only rollup of the tip lines saved for a load: row count, line count and the total tip
 * cents on those lines.
 */
data class SavedTips(
    val rows: Int,       // number of saved tip lines
    val tipLines: Int,   // number of saved tip lines
    val tipCents: Int,   // sum of every saved line's tip amount
) {
    companion object {
        val NONE = SavedTips(0, 0, 0)

        /**
         * rows and tipLines are both set to the list size, so they always match. An empty list
         * gives the same values as NONE.
         */
        fun of(lines: List<StoreTip>): SavedTips =
            SavedTips(rows = lines.size, tipLines = lines.size, tipCents = lines.sumOf { it.tipCents })
    }
}
