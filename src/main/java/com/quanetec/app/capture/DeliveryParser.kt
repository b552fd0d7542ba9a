package com.quanetec.app.capture

/**
 * Pulls a [DeliveryCapture] out of the Dasher app's delivery screens. Tried in order:
 *  • resource-id anchored customer + address + restaurant ([byResourceId]);
 *  • the "Deliver to …" text screen with no id anchors, read by shape around the
 *    city/state/zip line ([byText]);
 *  • the drop-off "order contents" screen ([byDropOff]).
 * [pickupStore] (the store parsed from a prior "Heading to X") is the fallback
 * store name when the text screen doesn't print one.
 */
object DeliveryParser {

    private const val DELIVER_PREFIX = "Deliver to "
    private const val HEADING_PREFIX = "Heading to "

    private val CITY_STATE_ZIP = Regex(
        """^.+,\s*[A-Z]{2}\s+\d{5}(-\d{4})?(,\s*(USA|United States))?$""",
    )
    private val STREET = Regex("""^\d+\s+\S.*""") // looks like "123 Main St…"
    private val LEADING_NUMBER = Regex("""^\d+""")

    // Store lines like "Store Name - 1234" or "Store Name - Downtown".
    private val STORE_DASH_NUMBER = Regex("""^\D.*\s-\s[\d-]+$""")
    private val STORE_DASH_LOCATION = Regex("""^[^\d,:;!?()]{2,50}\s-\s*[^\d,:;!?()]{2,40}$""")

    // Quote characters that mark a delivery note rather than a store or address line.
    private val QUOTE_CHARS = charArrayOf('"', '“', '”')

    /**
     * App-resolved unit ("Apt 103") from the deliver screen's structured fields:
     * first the subpremise line's text after ':', then the value node following an
     * "Apt/Suite" label. Both go through [AddressUnit.label].
     */
    private fun unit(nodes: List<CapturedNode>): String? {
        // substringAfter with an empty default yields "" when the line has no ':', which is then
        // passed to AddressUnit.label.
        textForId(nodes, "customer_address_subpremise_line")
            ?.substringAfter(':', "")
            ?.let(AddressUnit::label)
            ?.let { return it }
        val texts = nodes.mapNotNull { it.text?.trim()?.takeIf(String::isNotBlank) }
        // Only the node right after the label is read; the label as the last node yields no unit.
        texts.indexOfFirst { it.equals("Apt/Suite", ignoreCase = true) }
            .takeIf { it >= 0 }
            ?.let { texts.getOrNull(it + 1) }
            ?.let(AddressUnit::label)
            ?.let { return it }
        return null
    }

    /** Append [unit] to [line1] unless it already ends with it. */
    private fun withUnit(line1: String, unit: String?): String =
        if (unit == null || line1.trim().endsWith(" $unit", ignoreCase = true)) line1
        else "$line1 $unit"

    /**
     * When the secondary line starts with a unit designator (up to its first comma),
     * move the unit onto the street line; whatever follows the comma stays as the
     * secondary line. A secondary line without a designator is kept untouched.
     */
    private fun unitToStreet(line1: String, line2: String?): Pair<String, String?> {
        if (line2 == null) return line1 to null
        val comma = line2.indexOf(',')
        val beforeComma = if (comma >= 0) line2.take(comma) else line2
        // A first segment that isn't a designated unit leaves both lines as they were.
        val unit = AddressUnit.designated(beforeComma) ?: return line1 to line2
        // A blank remainder after the comma becomes null, so "Apt 4, " leaves no secondary line.
        val rest = if (comma >= 0) line2.substring(comma + 1).trim().ifBlank { null } else null
        return withUnit(line1, unit) to rest
    }

    /** A quoted delivery-instruction line: it starts or ends with a quote character. */
    private fun isDeliveryNote(s: String): Boolean =
        s.firstOrNull()?.let { it in QUOTE_CHARS } == true ||
            s.lastOrNull()?.let { it in QUOTE_CHARS } == true

    /**
     * Order matters: the id-anchored shape is tried before the text shape, which could also match
     * the same screen.
     */
    fun parse(nodes: List<CapturedNode>, pickupStore: String? = null): DeliveryCapture? =
        byResourceId(nodes) ?: byText(nodes, pickupStore) ?: byDropOff(nodes)

    // Drop-off shape: an "order contents" screen with the street in address_line_1
    // and the customer in the "user_name" node following a "Delivery for" label.
    // Screens carrying "order_item_header" are not this shape.
    private fun byDropOff(nodes: List<CapturedNode>): DeliveryCapture? {
        // Checked first, so a screen with an item header is rejected even if every other anchor is
        // present.
        if (nodes.any { it.viewId == "order_item_header" }) return null
        val store = textForId(nodes, "order_contents_header_title") ?: return null
        // A first address line that doesn't start with a house number rejects the whole drop-off
        // parse.
        val street = textForId(nodes, "address_line_1")?.takeIf(STREET::matches) ?: return null
        var afterDeliveryFor = false
        var customer: String? = null
        for (n in nodes) {
            // Only user_name nodes after this label count; a user_name before it is skipped.
            if (n.viewId == "user_name_label" && n.text?.trim().equals("Delivery for", true)) {
                afterDeliveryFor = true
                continue
            }
            if (!afterDeliveryFor || n.viewId != "user_name") continue
            // A blank name still ends the search, leaving the customer null.
            customer = n.text?.trim()?.takeIf(String::isNotBlank)
            break
        }
        val (address, address2) = unitToStreet(street, textForId(nodes, "address_line_2"))
        return DeliveryCapture(customer, withUnit(address, unit(nodes)), address2, StoreName.normalize(store))
    }

    /**
     * The store the Dasher is picking up from. Anchors, in order: the "Heading to X"
     * bottom_sheet_task_title, the "user_name" node following a "Pickup from" label,
     * or an "instructions_title" node directly followed by an "accessory_button".
     * Returns null when none is present.
     */
    fun pickupStore(nodes: List<CapturedNode>): String? {
        val title = textForId(nodes, "bottom_sheet_task_title")
        if (title != null && title.startsWith(HEADING_PREFIX, ignoreCase = true)) {
            // A title that is only the prefix gives null here instead of falling through to the
            // other anchors.
            return StoreName.normalize(title.drop(HEADING_PREFIX.length).trim()).ifBlank { null }
        }
        var afterPickupFrom = false
        for (n in nodes) {
            if (n.viewId == "user_name_label" && n.text?.trim().equals("Pickup from", true)) {
                afterPickupFrom = true
                continue
            }
            if (afterPickupFrom && n.viewId == "user_name") {
                // The first user_name after the label decides the result, even when its text is
                // blank.
                return n.text?.trim()?.takeIf(String::isNotBlank)?.let(StoreName::normalize)
            }
        }
        for (i in nodes.indices) {
            // Adjacency is by list position, so any node between the title and the button breaks
            // the match.
            if (nodes[i].viewId == "instructions_title" && nodes.getOrNull(i + 1)?.viewId == "accessory_button") {
                return nodes[i].text?.trim()?.takeIf(String::isNotBlank)?.let(StoreName::normalize)
            }
        }
        return null
    }

    /** The in-app active-shift screen: "Deliver to <name>" bottom_sheet_task_title
     *  + bottom_sheet_address_line_1/2. The store isn't printed here; it comes from
     *  [pickupStore], and without one nothing is captured. */
    fun parseInAppNav(nodes: List<CapturedNode>, pickupStore: String?): DeliveryCapture? {
        // Checked before anything else, so a valid deliver screen yields nothing without a pickup
        // store.
        if (pickupStore.isNullOrBlank()) return null
        val title = textForId(nodes, "bottom_sheet_task_title")
            ?.takeIf { it.startsWith(DELIVER_PREFIX, ignoreCase = true) } ?: return null
        val customer = title.drop(DELIVER_PREFIX.length).trim().ifBlank { null }
        val line1 = textForId(nodes, "bottom_sheet_address_line_1") ?: return null
        val line2raw = textForId(nodes, "bottom_sheet_address_line_2")?.takeIf(String::isNotBlank)
        // Without a second line, split the first one at its first comma.
        val comma = line1.indexOf(',')
        val (a1, a2) = when {
            line2raw != null -> line1 to line2raw
            // comma > 0 skips a leading comma, which would leave an empty street part.
            comma > 0 -> line1.take(comma).trim() to line1.substring(comma + 1).trim()
            else -> line1 to null
        }
        val (finalA1, finalA2) = unitToStreet(a1, a2)
        return DeliveryCapture(customer, finalA1, finalA2, pickupStore)
    }

    // Customer, address and restaurant carry resource ids.
    private fun byResourceId(nodes: List<CapturedNode>): DeliveryCapture? {
        val street = textForId(nodes, "customer_address_line1") ?: return null
        val store = textForId(nodes, "restaurant_name") ?: return null
        // The id-anchored screen also gets the resolved unit, unless the street already ends with
        // it.
        val (a1, a2) = unitToStreet(street, textForId(nodes, "customer_address_line2"))
        return DeliveryCapture(
            textForId(nodes, "customer_name"),
            withUnit(a1, unit(nodes)),
            a2,
            StoreName.normalize(store),
        )
    }

    // Deliver screen without ids: the customer follows "Deliver to ", the address
    // ends in the first city/state/zip line and the street is the line above it.
    // If both lines start with the same number, the city line holds the full
    // address and the unit is inserted before its first comma. The store is the
    // first "(#" line, else a store-shaped line after the city line, skipping
    // quoted notes; [pickupStore] (or "") is the fallback.
    private fun byText(nodes: List<CapturedNode>, pickupStore: String? = null): DeliveryCapture? {
        val lines = nodes.mapNotNull { it.text?.trim()?.takeIf(String::isNotBlank) }
        val anchor = lines.indexOfFirst { it.startsWith(DELIVER_PREFIX, ignoreCase = true) }
        if (anchor < 0) return null
        val name = lines[anchor].drop(DELIVER_PREFIX.length).trim().ifBlank { null }
        // The city line must have a line above it, so a match at index 0 rejects the screen; only
        // the first matching line is tried.
        val cityLine = lines.indexOfFirst(CITY_STATE_ZIP::matches).takeIf { it > 0 } ?: return null
        val city = lines[cityLine]
        val above = lines[cityLine - 1]
        // Any "(#" line anywhere on the screen wins, even one above the anchor; the shape-based
        // search only looks below the city line.
        val store = lines.firstOrNull { it.contains("(#") && !isDeliveryNote(it) }
            ?: lines.drop(cityLine + 1).firstOrNull {
                (" (" in it || STORE_DASH_NUMBER.matches(it) || STORE_DASH_LOCATION.matches(it)) &&
                    !isDeliveryNote(it)
            }
        // Without a parsed store or a pickup store the capture still goes out, with an empty store
        // name rather than null.
        val storeName = store?.let(StoreName::normalize) ?: pickupStore ?: ""
        val unit = unit(nodes)
        // Both leading numbers must be non-null and equal; two lines with no leading number never
        // take this branch.
        return if (leadingNumber(above) != null && leadingNumber(above) == leadingNumber(city)) {
            val comma = city.indexOf(',')
            // The unit goes before the first comma, so "12 Oak St, Town, CA 90210" becomes "12 Oak
            // St Apt 3, Town, CA 90210".
            val address = if (comma > 0) withUnit(city.take(comma), unit) + city.substring(comma)
            else withUnit(city, unit)
            DeliveryCapture(name, address, null, storeName)
        } else {
            // When the line above the city line doesn't start with a number and a word, the whole
            // text parse fails.
            val street = above.takeIf(STREET::matches) ?: return null
            DeliveryCapture(name, withUnit(street, unit), city, storeName)
        }
    }

    /**
     * Digits only; "12B Main" and "12 Main" both give "12".
     */
    private fun leadingNumber(line: String): String? = LEADING_NUMBER.find(line)?.value

    /**
     * Blank texts are skipped, so a later node with the same id and real text is used.
     */
    private fun textForId(nodes: List<CapturedNode>, id: String): String? =
        nodes.firstOrNull { it.viewId == id && !it.text.isNullOrBlank() }?.text?.trim()
}
