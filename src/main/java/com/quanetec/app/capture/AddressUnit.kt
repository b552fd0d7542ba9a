package com.quanetec.app.capture

/**
 * Reads the door number inside a street address, out of every shape the
 * delivery apps put it in:
 *   "Space D55"               → "Space D55"
 *   "Suite 300"               → "Suite 300"
 *   "Unit 4B"                 → "Unit 4B"
 *   "# 291"                   → "# 291"   ("#291" and "# 291" alike)
 *
 * A value has to be a single character or carry a digit, so a curb note
 * like "Ring bell" is not read as a unit.
 */
object AddressUnit {

    private val DESIGNATORS = setOf("apt", "apartment", "unit", "suite", "ste", "space")
    private val VALUE_TOKEN = Regex("""^[\w-]{1,8}$""")
    private val WHITESPACE = Regex("""\s+""")

    /** Spellings that name the same designator. */
    private val WORD_FORMS = mapOf("ste" to "suite", "apartment" to "apt")

    /** A designator word or "#" followed by the unit value at the end of a line. */
    private val UNIT_IN_ADDRESS = Regex(
        """(?:\b(?:apt|apartment|unit|suite|ste|space)\b|#)[\s:/#.]*([\w-]{1,8})\s*$""",
        RegexOption.IGNORE_CASE,
    )

    /** Lists of equal length agree when their values match in order.
     * Otherwise every part of the shorter list must find its own part
     * in the longer one with the same value and a compatible word;
     * "#" agrees with any word. */
    fun unitsAgree(a: List<UnitPart>, b: List<UnitPart>): Boolean {
        // Equal-length lists compare values only and in order, so "Apt 4" and "Unit 4" agree here
        // while the words are ignored.
        if (a.size == b.size) return a.map { it.value } == b.map { it.value }
        val (small, large) = if (a.size < b.size) a to b else b to a
        // Each matched part is removed, so a duplicate value in the shorter list needs its own
        // duplicate in the longer one.
        val spare = large.toMutableList()
        for (part in small) {
            val i = spare.indexOfFirst { it.value == part.value && sameWord(it.word, part.word) }
            if (i < 0) return false
            spare.removeAt(i)
        }
        return true
    }

    private fun sameWord(a: String, b: String): Boolean {
        // "#" carries no word, so it matches any designator.
        if (a == "#" || b == "#") return true
        return (WORD_FORMS[a] ?: a) == (WORD_FORMS[b] ?: b)
    }

    /** One door: the designator word (or "#") and its value. */
    data class UnitPart(val word: String, val value: String)

    /** A street value split at its door(s): [street] is what is left
     * of the street, [units] the doors that followed it, in order. */
    data class StreetParts(val street: List<String>, val units: List<UnitPart>)

    /** All the worded doors at the end of [tokens], in their original
     * order, leaving the rest of the street behind. Stops as soon as
     * the run of worded pairs does, and always leaves at least one
     * street token. Parts are lowercase. */
    fun partsOf(tokens: List<String>): StreetParts {
        var end = tokens.size
        val units = mutableListOf<UnitPart>()
        /**
         * Three tokens are needed so that one street token always stays before a designator and
         * value pair. For example, ["12", "Main", "Apt", "4"] gives street ["12", "Main"] and unit
         * apt/4.
         */
        while (end >= 3) {
            // Scanning goes backwards from the end, so the loop stops at the first pair that is
            // not a door and leaves everything before it as street.
            if (!isDesignator(tokens[end - 2]) && tokens[end - 2] != "#") break
            if (!isValue(tokens[end - 1])) break
            units.add(
                UnitPart(tokens[end - 2].lowercase(), tokens[end - 1].lowercase())
            )
            end -= 2
        }
        /**
         * Pairs were collected from the end backwards, so they are reversed to restore the address
         * order.
         */
        return StreetParts(street = tokens.subList(0, end), units = units.reversed())
    }

    /**
     * The unit label for [raw], or null when the value is something else
     * (a bare door name, a curb note): "Apt C", "Space D55", "# 291".
     * A lone value that is not a designator is labelled "Apt".
     */
    fun label(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val parts = s.split(WHITESPACE)
        return when {
            parts.size == 1 -> single(parts[0])
            // The designator keeps its original case in the label; only the door parts from
            // partsOf are lowercased.
            parts.size == 2 && isDesignator(parts[0]) && isValue(parts[1]) ->
                "${parts[0]} ${parts[1]}"
            parts.size == 2 && parts[0] == "#" && isValue(parts[1]) ->
                "# ${parts[1]}"
            else -> null
        }
    }

    /**
     * The unit label only when [raw] names a unit on purpose: a designator
     * or "#" followed by its value, or a single token starting with "#".
     * A lone value that [label] would read as "Apt ..." is not enough.
     */
    fun designated(raw: String): String? {
        val s = raw.trim()
        val parts = s.split(WHITESPACE)
        return when {
            // A single bare token such as "4B" is left out here, although label would read it as
            // "Apt 4B".
            parts.size == 1 && s.startsWith("#") -> label(s)
            parts.size == 2 && (isDesignator(parts[0]) || parts[0] == "#") -> label(s)
            else -> null
        }
    }

    /**
     * The (designator, value) a raw address names on purpose — Apt
     * "C", Space "D55", Unit "4B" — normalized lowercase, or null when
     * nothing is designated. Reads what [designated] already vouches for.
     */
    fun designatedUnit(raw: String): UnitPart? {
        val tail = designated(raw) ?: return null
        val parts = tail.split(WHITESPACE)
        // label can return a single word, so any label that is not exactly two words gives no
        // unit.
        if (parts.size != 2) return null
        return UnitPart(parts[0].lowercase(), parts[1].lowercase())
    }

    private fun single(token: String): String? =
        when {
            // "#291" and "# 291" both come out as "# 291".
            token.startsWith("#") -> token.removePrefix("#").let {
                if (isValue(it)) "# $it" else null
            }
            // A bare designator word such as "Suite" is not taken as its own value.
            isValue(token) && !isDesignator(token) -> "Apt $token"
            else -> null
        }

    private fun isValue(token: String): Boolean =
        VALUE_TOKEN.matches(token) && identifiesADoor(token)

    /** A door is a single character, or carries a digit (dashes ignored). */
    private fun identifiesADoor(token: String): Boolean =
        token.replace("-", "").run {
            // A value that is only dashes is empty once the dashes are removed, so it is rejected.
            isNotEmpty() && (length == 1 || any { it.isDigit() })
        }

    /**
     * Matching is case-insensitive, so "SUITE" and "Ste" are both designators.
     */
    private fun isDesignator(token: String): Boolean = token.lowercase() in DESIGNATORS

    fun isDoorValue(token: String): Boolean = isValue(token)

    /** The lowercase unit value at the end of the first line of
     * [address] (the part before any comma), or null. */
    fun keyIn(address: String): String? =
        UNIT_IN_ADDRESS.find(address.substringBefore(','))
            ?.groupValues?.get(1)
            ?.takeIf { identifiesADoor(it) }
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
}
