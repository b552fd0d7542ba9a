package com.quanetec.app.capture

import com.quanetec.app.data.Money

/**
 * Parses the Earnings screen into [EarningsOffer]s.
 *
 * Two structures, told apart by container ids:
 *  - IDLESS: a flat text stream. Offer blocks open with an "N DoorDash Offers" header and
 *    close with a date line; in between, labels are paired with the next "$" amount.
 *  - IDD: `header_pay_line_item_title`/`…value` open each order, and every pay line item
 *    is a sequential PAIR of `pay_line_item_title`/`pay_line_item_value` leaves (in either
 *    order; `pay_line_item_expandable_view` drops an unpaired half). Store tips are the
 *    pairs inside `recycler_view_sub_pay_line_items` when it follows a tip line.
 *
 * On the IDLESS path `totalCents` is the amount next to the order label; on the IDD path
 * it is the order header's amount.
 */
object EarningsParser {

    /** Header like "3 DoorDash Offers"; opens an offer block. */
    private val OFFERS_HEADER = Regex("""^\d+\s+DoorDash\s+Offers?$""")

    /** Date line like "Mar 4, 2024"; closes an offer block. */
    private val DATE_LINE = Regex("""^[A-Z][a-z]{2}\s+\d{1,2},\s+\d{4}$""")

    /** Button text whose presence rules out the day view. */
    private const val COMPLETION_BUTTON = "Continue dashing"

    private const val SECTION_HEADER = "section_header_item_title"
    private const val OTHER_SECTION = "Other"
    const val REIMBURSEMENT_LABEL = "Reimbursement"

    private const val SUB_ITEMS = "recycler_view_sub_pay_line_items"

    private data class Row(val label: String, val cents: Int?)

    /** Label/description/amount lines listed under the "Other" section. */
    fun parseOtherLines(nodes: List<CapturedNode>): List<EarningsOtherLine> {
        val lines = mutableListOf<EarningsOtherLine>()
        var inOther = false
        var label: String? = null
        var description: String? = null
        for (node in nodes) {
            when (node.viewId) {
                SECTION_HEADER -> {
                    // Any section header resets the state, so an "Other" line only counts when its
                    // label, description and amount all fall under that header.
                    inOther = node.text?.trim().equals(OTHER_SECTION, ignoreCase = true)
                    label = null; description = null
                }
                "label" -> if (inOther) {
                    label = node.text?.trim()?.takeIf { it.isNotBlank() }
                    description = null
                }
                "description" -> if (inOther && label != null) {
                    description = node.text?.trim()?.takeIf { it.isNotBlank() }
                }
                "monetary_display" -> if (inOther) {
                    val cents = Money.parseToCents(node.text.orEmpty())
                    // A line lacking a description or a parsable amount is dropped, and the amount
                    // always clears the label so it cannot pair with a later one.
                    if (cents != null && label != null && description != null) {
                        lines += EarningsOtherLine(label, description, cents)
                    }
                    label = null; description = null
                }
            }
        }
        return lines
    }

    /** True for the IDD layout, or when an OFFERS header is present without the
     *  completion button. */
    fun isDayView(nodes: List<CapturedNode>): Boolean {
        // The IDD title id alone decides the layout, matching parse, so a completion button never
        // overrides it there.
        if (nodes.any { it.viewId == "header_pay_line_item_title" }) return true
        val texts = textsOf(nodes)
        return texts.any { OFFERS_HEADER.matches(it) } &&
            COMPLETION_BUTTON !in texts
    }

    /** Earnings content if present, else an empty list. */
    fun parse(nodes: List<CapturedNode>): List<EarningsOffer> {
        return if (nodes.any { it.viewId == "header_pay_line_item_title" }) parseIdd(nodes) else parseIdless(nodes)
    }

    // ---- IDLESS: interleaved label/value stream ----

    private fun isKeyword(label: String): Boolean {
        val l = label.lowercase()
        return l == "doordash pay" || l == "base pay" || l == "peak pay" || l == "customer tips"
    }

    /** Ordered `{label, cents}` rows inside each offer block (between an OFFERS header and
     *  its date line); a label with no following amount becomes a row with null cents.
     *  Text outside an offer block is skipped. */
    private fun rowsIn(nodes: List<CapturedNode>): List<Row> {
        val rows = mutableListOf<Row>()
        var pendingLabel: String? = null
        var atOffer = false // between an OFFERS header and its date line
        for (line in textsOf(nodes)) {
            when {
                OFFERS_HEADER.matches(line) -> {
                    // A label still waiting for an amount when a new block opens is kept with null
                    // cents so it still splits orders downstream.
                    if (pendingLabel != null) rows += Row(pendingLabel, null)
                    pendingLabel = null
                    atOffer = true
                }
                // This branch must come before the date check so a date-shaped line outside a
                // block is ignored rather than closing nothing.
                !atOffer -> Unit // outside an offer block — skipped
                DATE_LINE.matches(line) -> {
                    if (pendingLabel != null) rows += Row(pendingLabel, null)
                    pendingLabel = null
                    atOffer = false
                }
                else -> {
                    // Only text starting with "$" counts as an amount.
                    val cents = if (line.startsWith("\$")) Money.parseToCents(line) else null
                    // An amount with no waiting label is dropped; a second label before any amount
                    // turns the first into a null-cents row.
                    when {
                        cents != null -> pendingLabel?.let { rows += Row(it, cents) }
                            .also { pendingLabel = null }
                        else -> {
                            pendingLabel?.let { rows += Row(it, null) }
                            pendingLabel = line
                        }
                    }
                }
            }
        }
        pendingLabel?.let { rows += Row(it, null) }
        return rows
    }

    private fun parseIdless(nodes: List<CapturedNode>): List<EarningsOffer> {
        val offers = mutableListOf<EarningsOffer>()
        var orderLabel: String? = null
        var pending: Int? = null
        var doordash: Int? = null
        var base: Int? = null
        var peak: Int? = null
        var customer: Int? = null
        var tips = mutableListOf<EarningsStoreTip>()

        fun flush() {
            // Rows before the first non-keyword label have no order to belong to and are discarded
            // here.
            val label = orderLabel ?: return
            // Store tips are kept only when they add up exactly to customer tips; a partial or
            // overshooting set yields an empty list rather than a misleading split.
            val tipParts = if (customer != null && tips.isNotEmpty() &&
                tips.sumOf { it.tipCents } == customer
            ) tips.toList() else emptyList() // drifted/unverified → empty
            offers += EarningsOffer(
                storeTitle = label,
                totalCents = pending,
                basePayCents = base ?: doordash, // no-Base-Pay fallback
                peakPayCents = peak,
                doorDashPayCents = doordash,
                baseComponentCents = base,
                customerTipCents = customer,
                storeTips = tipParts,
            )
            orderLabel = null
            pending = null; doordash = null; base = null; peak = null; customer = null
            tips = mutableListOf()
        }

        for (row in rowsIn(nodes)) {
            if (isKeyword(row.label)) {
                when (row.label.lowercase()) {
                    "doordash pay" -> doordash = row.cents
                    "base pay" -> base = row.cents
                    "peak pay" -> peak = row.cents
                    "customer tips" -> customer = row.cents
                }
                continue
            }
            // Customer tips must precede the store lines, so an order whose tip lines come before
            // its "Customer tips" row gets no store tips and each line starts a new order.
            val grandTotal = customer
            val partSum = tips.sumOf { it.tipCents }
            val part = row.cents
            // A row becomes a store tip only after an order label exists, while customer tips is
            // known, and while the running tip sum stays within it; e.g. customer 500 with tips
            // 300 then 200 keeps both, but a next 100 would exceed 500 and opens a new order
            // instead.
            if (orderLabel != null && grandTotal != null && part != null &&
                partSum + part <= grandTotal
            ) {
                // still fits within the customer tips: a per-store tip line
                tips += EarningsStoreTip(row.label, part)
            } else {
                flush()
                orderLabel = row.label
                pending = row.cents
            }
        }
        flush()
        return offers
    }

    // ---- IDD: typed pay_line_item_title/value leaf pairs + recycler_view_sub_pay_line_items

    private fun parseIdd(nodes: List<CapturedNode>): List<EarningsOffer> {
        val offers = mutableListOf<EarningsOffer>()
        var orderLabel: String? = null
        var orderTotal: Int? = null // the order header's amount
        var doordash: Int? = null
        var base: Int? = null
        var peak: Int? = null
        var customer: Int? = null
        var tips = mutableListOf<EarningsStoreTip>()
        var subSection = false
        var sawTip = false // a tip line was seen since the last sub-item list
        var pendingTitle: String? = null
        var pendingValue: Int? = null
        var hasPendingValue = false // a value (possibly null) is waiting for its title

        fun clearPending() {
            pendingTitle = null; pendingValue = null; hasPendingValue = false
        }

        // Inside a sub-item list every labelled amount is a store tip and the keyword match is
        // bypassed; a null amount or blank label is dropped there.
        fun classify(label: String, cents: Int?) {
            if (subSection) {
                if (cents != null && label.isNotBlank()) tips += EarningsStoreTip(label, cents)
                return
            }
            val l = label.lowercase()
            // Order matters: "tip" is tested first, so a label holding both "tip" and "base"
            // counts as customer tips, and "peak" wins over "base".
            when {
                l.contains("tip") -> { customer = cents; sawTip = true }
                l.contains("peak") -> peak = cents
                l.contains("base") -> base = cents
                l.contains("doordash") -> doordash = cents
            }
        }

        fun flush() {
            val label = orderLabel ?: return
            offers += EarningsOffer(
                storeTitle = label,
                totalCents = orderTotal,
                basePayCents = base ?: doordash,
                peakPayCents = peak,
                doorDashPayCents = doordash,
                baseComponentCents = base,
                customerTipCents = customer,
                storeTips = tips.toList(),
            )
            // Starting an order flushes the previous one, and the final flush after the loop emits
            // the last; a header with no lines still yields an offer with null amounts.
            orderLabel = null; orderTotal = null
            doordash = null; base = null; peak = null; customer = null
            clearPending()
            tips = mutableListOf()
            // Clearing subSection here keeps one order's sub-items from being read as store tips
            // of the next.
            subSection = false; sawTip = false
        }

        for (node in nodes) {
            when (node.viewId) {
                "header_pay_line_item_title" -> { flush(); orderLabel = node.text?.trim() }
                "pay_line_item_expandable_view" -> clearPending()
                "pay_line_item_title" -> {
                    val label = node.text?.trim().orEmpty()
                    val cents = pendingValue
                    if (hasPendingValue) {
                        classify(label, cents); clearPending()
                    } else {
                        pendingTitle = label
                    }
                }
                "pay_line_item_value" -> {
                    val cents = Money.parseToCents(node.text.orEmpty())
                    val label = pendingTitle
                    if (label != null) {
                        classify(label, cents); clearPending()
                    } else {
                        // An unparsable value is stored as null, so a following title still pairs
                        // with it and sets that field to null.
                        pendingValue = cents; hasPendingValue = true
                    }
                }
                // sub-items are store tips only when they follow a tip line
                SUB_ITEMS -> { subSection = sawTip; sawTip = false; clearPending() }
                "header_pay_line_item_value" -> orderTotal = Money.parseToCents(node.text.orEmpty())
            }
        }
        flush()
        return offers
    }

    private fun textsOf(nodes: List<CapturedNode>): List<String> =
        nodes.mapNotNull { it.text?.trim() }.filter { it.isNotBlank() }
}
