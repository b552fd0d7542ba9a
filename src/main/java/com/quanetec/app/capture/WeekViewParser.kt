package com.quanetec.app.capture

import com.quanetec.app.data.Money
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Reads the "Week View" earnings screen: the week's pay lines, the summary
 * name/value rows, and the Monday the week starts on.
 *
 * A read is accepted only if every check agrees: the pay lines sum to the
 * week's total, no label repeats, and the week start resolved from the
 * "Dashes" date cells matches the date range in the header.
 *
 * Pay lines whose label is "DoorDash pay" or "DoorDash tips" are "known";
 * any other label is kept as "unknown" rather than declining the week.
 */
object WeekViewParser {

    private const val KNOWN_PAY = "DoorDash pay"
    private const val KNOWN_TIPS = "DoorDash tips"

    private val HEADER = Regex("^([A-Z][a-z]{2})\\s+(\\d{1,2})\\s+-\\s+([A-Z][a-z]{2})\\s+(\\d{1,2})$")
    private val OFFERS_HEADER = Regex("^\\d+\\s+DoorDash\\s+Offers?$")
    private val MONEY = Regex("^\\$\\d{1,3}(,\\d{3})*(\\.\\d{2})?$|^\\$\\d+(\\.\\d{2})?$")
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    data class PayLine(val label: String, val cents: Int, val order: Int, val kind: String)
    data class SummaryRow(val name: String, val valueText: String)

    sealed class Result {
        data class Read(
            val weekStartIso: String,
            val lines: List<PayLine>,
            val rows: List<SummaryRow>
        ) : Result()
        data class Declined(val why: String) : Result()
    }

    /** True when the tree shows the earnings list with a week date-range
        header and at least one summary name→value pair, and none of the
        markers of the front section, a day view or a completion screen. */
    fun isWeekView(nodes: List<CapturedNode>): Boolean {
        if (nodes.none { it.viewId == "earnings_recycler_view" }) return false
        if (nodes.any { it.viewId == "header_pay_line_item_title" }) return false
        val texts = nodes.mapNotNull { it.text?.trim()?.takeIf { t -> t.isNotBlank() } }
        if (texts.none { HEADER.matches(it) }) return false
        if (texts.any { OFFERS_HEADER.matches(it) }) return false
        if (texts.any { it == "Continue dashing" }) return false
        val menu = nodes.zipWithNext().any { (a, b) -> a.viewId == "name" && b.viewId == "value" }
        if (!menu) return false
        if (EarningsParser.isDayView(nodes)) return false
        if (CompletionParser.isCompletionScreen(nodes)) return false
        return true
    }

    /**
     * Commas are removed only after the pattern has accepted their grouping, so "$1,234.56" reads
     * as 123456 cents.
     */
    private fun money(text: String): Int? =
        if (MONEY.matches(text)) Money.parseToCents(text.replace(",", "")) else null

    private fun texts(nodes: List<CapturedNode>): List<String> =
        nodes.mapNotNull { it.text?.trim()?.takeIf { t -> t.isNotBlank() } }

    fun parse(nodes: List<CapturedNode>, capturedAt: Long, zone: ZoneId = ZoneId.systemDefault()): Result {
        val header = texts(nodes).firstNotNullOfOrNull { HEADER.matchEntire(it) }
            ?: return Result.Declined("no header")
        // Gives -1 when the list is absent, so the total scan below would start from the first
        // node.
        val front = nodes.indexOfFirst { it.viewId == "earnings_recycler_view" }

        // The week's total: the first "value" after the earnings list that is
        // not part of a name→value pair, looked for only until pay lines or
        // summary rows begin.
        var found: Int? = null
        var i = front + 1
        while (i < nodes.size) {
            val n = nodes[i]
            // A value right after a "name" belongs to a summary row, not to the total, so it is
            // skipped here.
            if (n.viewId == "value" && nodes.getOrNull(i - 1)?.viewId != "name") {
                found = n.text?.trim()?.let(::money)
                break
            }
            // Stops at the first pay line or name so that a value further down is never taken as
            // the total.
            if (n.viewId == "pay_line_item_title" || n.viewId == "name") break
            i++
        }
        val total = found ?: return Result.Declined("no total")

        // Pay lines: each value pairs with the nearest preceding title, and a
        // title is used by at most one value.
        val lines = mutableListOf<PayLine>()
        var pending: String? = null
        for (n in nodes) when (n.viewId) {
            "pay_line_item_title" -> pending = n.text?.trim()?.takeIf { it.isNotBlank() }
            "pay_line_item_value" -> {
                // Clears the title before the value is checked, so one title never labels two
                // values.
                val lab = pending; pending = null
                val cents = n.text?.trim()?.let(::money) ?: return Result.Declined("unreadable pay value")
                // The value is read before the label is checked, so an unreadable amount is
                // reported ahead of a missing title.
                lab ?: return Result.Declined("value without label")
                val kind = if (lab == KNOWN_PAY || lab == KNOWN_TIPS) "known" else "unknown"
                lines.add(PayLine(lab, cents, lines.size, kind))
            }
        }
        if (lines.isEmpty()) return Result.Declined("no pay lines")
        // Both sides are widened to Long so that adding many Int cents cannot overflow before the
        // compare. A read whose lines are off by even one cent is declined.
        if (lines.sumOf { it.cents.toLong() } != total.toLong()) return Result.Declined("sum open (lines=${lines.size})")
        if (lines.map { it.label }.toSet().size != lines.size) return Result.Declined("repeated label")

        val weekStart = weekStart(nodes, header, capturedAt, zone) ?: return Result.Declined("week unresolved")
        // Only adjacent name→value pairs count, and rows with a blank name or an empty value are
        // dropped.
        val rows = nodes.zipWithNext()
            .filter { (a, b) -> a.viewId == "name" && b.viewId == "value" }
            .mapNotNull { (a, b) -> val n = a.text?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SummaryRow(n, b.text?.trim().orEmpty()) }
            .filter { it.valueText.isNotEmpty() }
        return Result.Read(weekStart.toString(), lines, rows)
    }

    /** The Monday shared by every "Dashes" date cell, accepted only if the
        header's start month and day match that Monday and its end month and
        day match the following Sunday. */
    private fun weekStart(nodes: List<CapturedNode>, header: MatchResult, capturedAt: Long, zone: ZoneId): LocalDate? {
        // Only "label" cells under a "Dashes" section header count; any other section header turns
        // collection off again.
        var onDashes = false
        val dates = mutableListOf<LocalDate>()
        for (n in nodes) when (n.viewId) {
            "section_header_item_title" -> onDashes = n.text?.trim().equals("Dashes", ignoreCase = true)
            "label" -> if (onDashes) dates.add(LocalDate.parse(
                EarningsDate.resolveIso(n.text ?: return null, capturedAt, zone) ?: return null))
        }
        if (dates.isEmpty()) return null
        // Steps each date back to its Monday: Wednesday is value 3, so it moves back 2 days. Cells
        // from two different weeks give two Mondays, and singleOrNull then declines.
        val monday = dates.map { it.minusDays(it.dayOfWeek.value - DayOfWeek.MONDAY.value.toLong()) }.toSet().singleOrNull() ?: return null
        val sunday = monday.plusDays(6)
        // Groups: start month, start day, end month, end day, as in "Jan 6 - Jan 12".
        val (s1, s2, e1, e2) = header.destructured
        if (monthOf(s1) != monday.monthValue || s2.toInt() != monday.dayOfMonth) return null
        if (monthOf(e1) != sunday.monthValue || e2.toInt() != sunday.dayOfMonth) return null
        return monday
    }

    /**
     * An abbreviation not in the list gives 0, which never equals a month value, so the week is
     * declined.
     */
    private fun monthOf(abbr: String): Int = MONTHS.indexOf(abbr.lowercase(Locale.US)) + 1
}
