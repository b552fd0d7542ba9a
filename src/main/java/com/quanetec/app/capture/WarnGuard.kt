package com.quanetec.app.capture

import java.util.LinkedHashSet
import java.util.Locale

/**
 * Address-level dedup for the warn-only sweep: each address is keyed and reported only at
 * its first sighting within a scope.
 *
 * 1. **Scope invalidation** — a change of scope wipes the seen set.
 * 2. **Small-signal guard** — an address without a numeric house number is ignored and
 *    not recorded.
 */
class WarnGuard {
    private var scope: String? = null
    private val seen = LinkedHashSet<String>()

    /**
     * True at first sighting within [scope]; false when the address was already seen or
     * has no usable key (such an address is not recorded, so it stays eligible later).
     */
    fun firstSighting(scope: String, address: String): Boolean {
        // The seen set is wiped on a scope change even when the address then turns out to have no
        // key.
        if (this.scope != scope) {
            this.scope = scope
            seen.clear()
        }
        // A keyless address is neither recorded nor counted as seen, so it is refused again every
        // time.
        val key = key(address) ?: return false
        // The set rejects a key already present, which makes a repeat sighting in the same scope
        // return false.
        return seen.add(key)
    }

    fun reset() {
        scope = null
        seen.clear()
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        /**
         * `"<number> <second word, letters and digits only>"` when the first word is all
         * digits (`123 rue des Erables` → `123 rue`), else null.
         */
        fun key(address: String): String? {
            val tokens = address.trim().lowercase(Locale.ROOT).split(WHITESPACE)
            // A blank address splits to one empty token and is refused. "12b Main" is refused
            // because its first word is not all digits.
            if (tokens.size < 2 || !tokens[0].all { it.isDigit() }) return null
            // Punctuation is dropped, so "12 St.-John" keys as "12 stjohn". A word made only of
            // punctuation leaves nothing and is refused.
            val street = tokens[1].filter { it.isLetterOrDigit() }
            if (street.isEmpty()) return null
            return "${tokens[0]} $street"
        }
    }
}
