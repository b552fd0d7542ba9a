package com.quanetec.app.capture

import java.util.Locale

/**
 * Store-name helpers: a display form ([normalize]), a comparison key ([key]) and a
 * fuzzy match between two names ([matches]).
 */
object StoreName {

    // A " - detail" tail after the name (hyphens without a leading space are kept).
    private val DETAIL_TAIL = Regex("""\s+-\s*\S.*$""")

    /** Drops a " (…)" suffix and a " - detail" tail. */
    fun normalize(raw: String): String = raw.substringBefore(" (").replace(DETAIL_TAIL, "").trim()

    /** De-dupe key only: lowercased, punctuation → spaces, leading "the " dropped. */
    fun key(raw: String): String = raw.replace(Regex("\\([^)]*\\)"), " ")
        .replace(DETAIL_TAIL, "").lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), " ").trim().removePrefix("the ")

    /**
     * Is the shorter key's token list a leading match of the longer one's? Tokens compare
     * equal when they differ only by a trailing "s". Failing that, the names may still
     * match when they differ only in spacing.
     *
     * @param a a store name.
     * @param b the other store name.
     * @return false if either key has no tokens.
     */
    fun matches(a: String, b: String): Boolean {
        // key() can leave runs of spaces where a prefix was removed, so empty tokens are filtered
        // out.
        val ta = key(a).split(" ").filter { it.isNotEmpty() }
        val tb = key(b).split(" ").filter { it.isNotEmpty() }
        if (ta.isEmpty() || tb.isEmpty()) return false
        val (short, long) = if (ta.size <= tb.size) ta to tb else tb to ta
        // Comparison is positional from the start, so "taco bell" matches "taco bell cantina" but
        // not "bell taco".
        val tokenMatch = short.indices.all { i -> tokenMatches(short[i], long[i]) }
        return tokenMatch || spacingMatches(short, long)
    }

    /**
     * True when leading tokens of [long] joined together spell out [short] joined together,
     * which must be at least [MIN_SPACING_MATCH_CHARS] long.
     */
    private fun spacingMatches(short: List<String>, long: List<String>): Boolean {
        val target = short.joinToString("")
        // The six-character floor keeps short names like "a b" from matching anything that starts
        // with "ab".
        if (target.length < MIN_SPACING_MATCH_CHARS) return false
        var built = ""
        for (token in long) {
            built += token
            // The joined tokens only grow, so once they are longer than the target they can never
            // equal it.
            if (built.length > target.length) return false
            if (built == target) return true
        }
        return false
    }

    /**
     * One trailing "s" on either side counts as a match: "wendy" equals "wendys", but "bus" does
     * not equal "bu".
     */
    private fun tokenMatches(a: String, b: String): Boolean =
        a == b || a + "s" == b || b + "s" == a

    private const val MIN_SPACING_MATCH_CHARS = 6
}
