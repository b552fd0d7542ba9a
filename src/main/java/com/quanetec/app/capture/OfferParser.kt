package com.quanetec.app.capture

import com.quanetec.app.data.Money

/**
 * Turns a captured offer screen into an [OfferParse]. An offer screen is recognised by
 * its `assignment_id_text` node; pay and miles are read from `text_field` nodes and the
 * store name from the first usable `display_name` node.
 */
object OfferParser {

    private val MILES = Regex("""(\d+(?:\.\d+)?)\s*mi\b""")
    /**
     * Only exactly two decimals are taken, so "$12.5" yields just "12"; the match is the first
     * digit run in the text.
     */
    private val AMOUNT = Regex("""\d+(?:\.\d{2})?""")

    fun isOfferScreen(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.viewId == "assignment_id_text" }

    fun parse(nodes: List<CapturedNode>): OfferParse? {
        // This is checked on every node whatever its view id, so the phrase counts anywhere on the
        // screen.
        val platinum = nodes.any { it.text?.contains("Platinum status gave you priority", ignoreCase = true) == true }

        // The first `text_field` carrying a "$" whose amount parses is the offer's pay.
        val payCents = nodes.filter { it.viewId == "text_field" && it.text?.contains('$') == true }
            .firstNotNullOfOrNull { AMOUNT.find(it.text ?: "")?.value?.let(Money::parseToCents) }

        val rawMiles = nodes.firstOrNull { it.viewId == "text_field" && MILES.containsMatchIn(it.text ?: "") }
            ?.text?.let { MILES.find(it)?.groupValues?.get(1)?.toDoubleOrNull() }

        val displayName = nodes.firstOrNull {
            it.viewId == "display_name" && !it.text.isNullOrBlank() && it.text != "Customer dropoff"
        }?.text?.trim()

        // Platinum status alone never yields a parse; at least one of pay, miles or store name
        // must be found.
        return if (payCents == null && rawMiles == null && displayName == null) null
        else OfferParse(platinum, payCents, rawMiles, displayName)
    }
}
