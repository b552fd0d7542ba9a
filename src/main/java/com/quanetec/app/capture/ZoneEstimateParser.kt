package com.quanetec.app.capture

/**
 * Parses the "Zone offer wait" estimate (e.g. "12-28 min") from captured nodes.
 * Returns null unless the expected label and value are both present.
 */
object ZoneEstimateParser {
    private const val LABEL = "Zone offer wait"

    // "12-28 min" -> two capture groups (group(1) low, group(2) high). Anchored so it
    // matches a whole node's text.
    private val RANGE = Regex("^(\\d+)-(\\d+) min$")

    fun parse(nodes: List<CapturedNode>): ZoneEstimate? {
        // Blank and null texts are dropped first, so the value is the next non-blank text after
        // the label, not the next node.
        val texts = nodes.mapNotNull { it.text?.trim() }.filter { it.isNotBlank() }
        val labelIndex = texts.indexOfFirst { it.equals(LABEL, true) }
        if (labelIndex < 0 || labelIndex + 1 >= texts.size) return null

        // Fail closed: only read the node immediately after the label.
        val match = RANGE.matchEntire(texts[labelIndex + 1]) ?: return null
        // toIntOrNull guards digit runs too long for Int; such text yields null rather than
        // throwing.
        val low = match.groupValues[1].toIntOrNull() ?: return null
        val high = match.groupValues[2].toIntOrNull() ?: return null
        // A reversed range such as "28-12 min" is rejected rather than swapped.
        if (low > high) return null
        return ZoneEstimate(low, high)
    }
}
