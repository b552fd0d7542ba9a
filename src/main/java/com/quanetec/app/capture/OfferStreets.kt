package com.quanetec.app.capture

/**
 * The street lines on an offer screen, in screen order and without duplicates. An id-less
 * node whose trimmed text is a number followed by a word is taken as an address line.
 */
object OfferStreets {
    /**
     * A letter must follow the number and spaces, so a line like "12 3rd St" is not taken.
     */
    private val STREET = Regex("""^\d+\s+[A-Za-z].*""")

    fun from(nodes: List<CapturedNode>): List<String> =
        nodes
            .filter { it.viewId == null }
            .mapNotNull { it.text?.trim() }
            .filter(STREET::matches)
            .distinct()
}
