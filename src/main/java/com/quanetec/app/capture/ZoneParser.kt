/*
 * Classifies captured screen snapshots by matching node texts and view ids against fixed phrases,
 * ignoring case, and reads the zone wait range with a hotspot flag. Each check is stateless, but
 * several build on others. isIdleScreen is vetoed by active-delivery markers.
 * isConfirmedIdleScreen further requires the wait label. isDashEndedScreen rejects the zone-switch
 * overlay first, then needs a summary phrase with no in-progress dash phrase.
 */
package com.quanetec.app.capture

/** Classifies zone screens from captured nodes and reads the zone wait. */
object ZoneParser {
    /**
     * Matched with contains, so a node holding this headline plus extra text still counts as the
     * overlay.
     */
    private const val ZONE_SWITCH_HEADLINE = "Switch to dash in this busier zone"

    // "... 6-11 min" -> group(1) low, group(2) high
    private val WAIT = Regex("""(\d+)\s*[-–]\s*(\d+)\s*min""")

    // View ids that only appear while a delivery is in progress
    private val ACTIVE_DELIVERY_IDS = setOf(
        "customer_name",
        "customer_name_label",
        "customer_address_line1",
        "customer_address_line2",
        "customer_address_subpremise_line",
        "bottom_sheet_address_line_1",
        "address_line_1",
        "address_line_2",
        "instructions_title",
        "instructions_list",
        "delivery_instructions",
    )

    fun isIdleScreen(nodes: List<CapturedNode>): Boolean {
        // Delivery markers override every idle signal, so a delivery screen that also shows
        // "Finding offers" is not idle.
        if (hasActiveDeliveryMarkers(nodes)) return false
        return nodes.any { it.text?.trim().equals("Zone offer wait", ignoreCase = true) } ||
            nodes.any { it.text?.contains("Finding offers", ignoreCase = true) == true } ||
            nodes.any { it.text?.contains("Looking for offers", ignoreCase = true) == true } ||
            isNavigateToZoneScreen(nodes)
    }

    fun hasActiveDeliveryMarkers(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.viewId in ACTIVE_DELIVERY_IDS } ||
            nodes.any { it.text?.trim()?.startsWith("Deliver to ", ignoreCase = true) == true }

    fun isNavigateToZoneScreen(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.text?.trim().equals("Navigate to zone", ignoreCase = true) } ||
            nodes.any { it.text?.contains("look for orders along the way", ignoreCase = true) == true }

    // Idle screen that also shows the zone wait label
    fun isConfirmedIdleScreen(nodes: List<CapturedNode>): Boolean =
        isIdleScreen(nodes) &&
            nodes.any { it.text?.trim().equals("Zone offer wait", ignoreCase = true) }

    fun isLoadingTransient(nodes: List<CapturedNode>): Boolean =
        nodes.any {
            // The progress_message view only counts when its text contains "Loading"; a null text
            // makes that clause false.
            it.viewId == "loading_view" ||
                it.viewId == "looking_for_order_progress_bar" ||
                (it.viewId == "progress_message" && it.text?.contains("Loading", ignoreCase = true) == true)
        }

    // Dash in progress
    fun isActiveDashScreen(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.text?.contains("This dash", ignoreCase = true) == true } ||
            nodes.any { it.text?.contains("End Dash", ignoreCase = true) == true }

    // Dash paused
    fun isPausedScreen(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.text?.contains("won't get offers while you're paused", ignoreCase = true) == true } ||
            nodes.any { it.text?.trim()?.equals("Dash Paused", ignoreCase = true) == true }

    // Dash-ended summary
    fun isDashEndedScreen(nodes: List<CapturedNode>): Boolean {
        // The overlay returns false even if summary phrases such as a bare "Dash" also appear on
        // the snapshot.
        if (isZoneSwitchOverlay(nodes)) return false
        val dashSummary = nodes.any {
            val t = it.text ?: return@any false
            t.contains("Dash summary", ignoreCase = true) ||
                t.contains("Dash Now", ignoreCase = true) ||
                t.contains("Avg. offer wait", ignoreCase = true) ||
                t.contains("Stay busy with lots of offers", ignoreCase = true) ||
                t.contains("Dash now to check for offers", ignoreCase = true) ||
                t.trim().equals("Dash", ignoreCase = true)
        }
        val stillDashing = nodes.any {
            val t = it.text ?: return@any false
            t.contains("This dash", ignoreCase = true) ||
                t.contains("End Dash", ignoreCase = true)
        }
        // Both scans must agree: a snapshot showing "Dash Now" and "End Dash" yields false.
        return dashSummary && !stillDashing
    }

    // Zone-switch suggestion overlay
    fun isZoneSwitchOverlay(nodes: List<CapturedNode>): Boolean {
        val texts = nodes.mapNotNull { it.text?.trim() }
        // Either the headline alone, or both buttons together, identify the overlay; "Don't
        // switch" is accepted with a straight or curly apostrophe.
        return texts.any { it.contains(ZONE_SWITCH_HEADLINE, ignoreCase = true) } ||
            (texts.any { it.equals("Switch zones", ignoreCase = true) } &&
                texts.any { it.equals("Don't switch", ignoreCase = true) || it.equals("Don\u2019t switch", ignoreCase = true) })
    }

    fun parse(nodes: List<CapturedNode>): ZoneReading? {
        val texts = nodes.mapNotNull { it.text?.trim() }.filter { it.isNotBlank() }
        // Without the wait label this returns null even when some node holds a range.
        if (texts.none { it.equals("Zone offer wait", ignoreCase = true) }) return null

        var low = -1
        var high = -1
        // The first text with a range wins and later ones are ignored; for example, "6 – 11 min"
        // gives low 6 and high 11.
        for (t in texts) {
            val match = WAIT.find(t) ?: continue
            low = match.groupValues[1].toInt()
            high = match.groupValues[2].toInt()
            break
        }
        if (low < 0 || high < 0) return null

        // The hotspot phrase is tested first, so if both phrases appear the result is true; if
        // neither appears, the reading is dropped despite a valid range.
        val inHotspot = when {
            texts.any { it.contains("good place to wait", ignoreCase = true) } -> true
            texts.any { it.contains("more likely to get offers at hotspots", ignoreCase = true) } -> false
            else -> return null
        }
        return ZoneReading(low, high, inHotspot)
    }
}
