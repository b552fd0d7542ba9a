package com.quanetec.app.capture

import com.quanetec.app.data.Money

/**
 * What the Completion screen shows below an offer, parsed apart from the platform calls so the
 * whole thing runs on hand-typed node lists. An empty tip list or an unrecognised pay row is a
 * data point here and never a crash.
 */
object CompletionParser {

    // the view ids of a pay row's label and amount
    private const val TITLE_ID = "pay_line_item_title"
    private const val VALUE_ID = "pay_line_item_value"

    private const val PAY_SECTION = "DoorDash pay"
    private const val TIPS_SECTION = "Customer tips"
    private const val OFFER_SECTION = "This offer"
    private const val DASH_SO_FAR = "This dash so far"
    private const val CONTINUE_BUTTON = "Continue dashing"
    private const val PLATINUM_PREFIX = "Your Platinum status"

    private enum class Section { NONE, PAY, TIPS }

    private fun textsOf(nodes: List<CapturedNode>): List<String> =
        nodes.mapNotNull { it.text?.trim() }.filter { it.isNotBlank() }

    fun isCompletionScreen(nodes: List<CapturedNode>): Boolean {
        // the header pay row means we are back on the dash screen, not the end summary
        if (nodes.any { it.viewId == "header_$TITLE_ID" }) return false
        val texts = textsOf(nodes)
        return CONTINUE_BUTTON in texts &&
            OFFER_SECTION in texts &&
            TIPS_SECTION in texts
    }

    /** the summary, minus its "Customer tips" header. */
    fun isCollapsedCompletion(nodes: List<CapturedNode>): Boolean {
        val texts = textsOf(nodes)
        return OFFER_SECTION in texts && CONTINUE_BUTTON in texts && TIPS_SECTION !in texts
    }

    /**
     * Label/amount pairs from the rows under the [want] section header, up to the next header.
     * A pair is passed to [onPair] as soon as both halves are known, whichever came first.
     * [onMissingAmount] fires when a label meets another label before its amount, or when an
     * amount node does not parse.
     */
    private fun walk(
        nodes: List<CapturedNode>,
        want: Section,
        onMissingAmount: (() -> Unit)? = null,
        onPair: (String, Int) -> Unit,
    ) {
        var section = Section.NONE
        var label: String? = null
        var amount: Int? = null
        // Clears both halves so a pair never spans a section header or a completed pair.
        fun reset() { label = null; amount = null }
        fun emit() {
            val l = label ?: return
            // A pair emits only when both halves are set, so a label followed by its amount and an
            // amount followed by its label both emit once.
            amount?.let { onPair(l, it); reset() }
        }
        fun takeLabel(text: String) {
            // A label still waiting for its amount is dropped when the next label arrives, and
            // that is what reports a missing amount.
            if (label != null && amount == null) onMissingAmount?.invoke()
            label = text
            emit()
        }
        for (node in nodes) {
            val text = node.text?.trim().orEmpty()
            when (text) {
                PAY_SECTION -> { section = Section.PAY; reset(); continue }
                TIPS_SECTION -> { section = Section.TIPS; reset(); continue }
                // These headers end any wanted section, so rows under them are never read as pay
                // or tips.
                OFFER_SECTION, DASH_SO_FAR, CONTINUE_BUTTON -> { section = Section.NONE; reset(); continue }
            }
            // A Platinum status line also ends the section, matched by prefix because its text
            // carries more after the prefix.
            if (text.startsWith(PLATINUM_PREFIX)) { section = Section.NONE; reset(); continue }
            if (section != want) continue
            when {
                node.viewId == VALUE_ID -> {
                    val cents = Money.parseToCents(text)
                    // An empty value node records zero silently; only non-empty text that fails to
                    // parse reports a missing amount.
                    if (cents == null && text.isNotEmpty()) onMissingAmount?.invoke()
                    amount = cents ?: 0
                    emit()
                }
                node.viewId == TITLE_ID -> takeLabel(text)
                // Nodes with another view id fall through every branch and are ignored.
                node.viewId == null && text.isNotEmpty() -> {
                    // a node without an id is an amount when it starts with a dollar sign and
                    // parses, otherwise a label
                    val cents = if (text.startsWith("$")) Money.parseToCents(text) else null
                    // "$12.50" becomes an amount of 1250 cents; "$abc" fails to parse and becomes
                    // a label instead.
                    if (cents != null) { amount = cents; emit() } else takeLabel(text)
                }
            }
        }
    }

    /** layouts this parser has not seen before, each with a short crumb describing it. */
    sealed class UnseenShape(val crumb: String) {
        /** a tip label whose amount never came */
        object TipLabelReplaced : UnseenShape("tip label without an amount")
        /** a row among the tips whose label contains the word "pay" */
        object PayRowAmongTips : UnseenShape("pay row among the tips")
        /** a pay row other than base and peak pay */
        class UnknownPayRow(label: String) :
            UnseenShape("unrecognised pay row (label=${ReconRedact.shapeOf(label)})")
    }

    /**
     * The layout-shape detector: returns the first unfamiliar shape found, checking the pay
     * section before the tips section, or null when the layout looks as expected.
     */
    fun unseenShape(nodes: List<CapturedNode>): UnseenShape? {
        // Only the first shape is kept, because later findings are never allowed to overwrite it.
        var found: UnseenShape? = null
        // any pay row other than base and peak pay is one this code does not know
        walk(nodes, Section.PAY) { label, _ ->
            if (found == null && !label.equals("Base pay", true) && !label.equals("Peak pay", true)) {
                found = UnseenShape.UnknownPayRow(label)
            }
        }
        // An unknown pay row wins over any tips finding, because the tips walk never runs.
        if (found != null) return found
        // under the tips, watch for a label without an amount and for a row that reads as pay
        walk(nodes, Section.TIPS, onMissingAmount = { if (found == null) found = UnseenShape.TipLabelReplaced }) { label, _ ->
            if (found == null && PAY_WORD.containsMatchIn(label)) found = UnseenShape.PayRowAmongTips
        }
        return found
    }

    /** a row whose label reads as pay is a pay row wearing a tip's clothes. "pay" as a WORD, so a
     *  tip named "Payback" does not match */
    internal val PAY_WORD = Regex("""\bpay\b""", RegexOption.IGNORE_CASE)

    /** named reads only: base and peak pay from the "DoorDash pay" section. */
    fun parsePay(nodes: List<CapturedNode>): OfferPay {
        // A row that is missing leaves zero, and a repeated label keeps the last amount read.
        var base = 0
        var peak = 0
        walk(nodes, Section.PAY) { label, amount ->
            when {
                label.equals("Base pay", ignoreCase = true) -> base = amount
                label.equals("Peak pay", ignoreCase = true) -> peak = amount
            }
        }
        return OfferPay(baseCents = base, peakCents = peak)
    }

    fun parse(nodes: List<CapturedNode>): List<StoreTip> {
        val tips = mutableListOf<StoreTip>()
        // A tip line with an empty value node is added with zero cents, not skipped.
        walk(nodes, Section.TIPS) { store, cents ->
            tips.add(StoreTip(storeName = StoreName.normalize(store), tipCents = cents))
        }
        return tips
    }

    /** the offer's total: the "final_value" node if present, else the first amount in the offer section */
    fun offerTotalCents(nodes: List<CapturedNode>): Int? {
        // When "final_value" is present but does not parse, the result is null and the section
        // sweep is never tried.
        nodes.firstOrNull { it.viewId == "final_value" }?.let { return Money.parseToCents(it.text.orEmpty()) }
        // bound the sweep to the offer section - a tip line must never read as the total
        var inOffer = false
        for (node in nodes) {
            val text = node.text?.trim().orEmpty()
            // Nothing before the "This offer" header is considered, so text that appears earlier
            // never reads as the total.
            if (!inOffer) { if (text == OFFER_SECTION) inOffer = true; continue }
            if (text == PAY_SECTION || text == TIPS_SECTION) break
            if (text.startsWith("$")) Money.parseToCents(text)?.let { return it }
        }
        return null
    }
}
