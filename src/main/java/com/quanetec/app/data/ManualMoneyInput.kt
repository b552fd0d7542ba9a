package com.quanetec.app.data

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Strict manual amount entry.
 */
object ManualMoneyInput {
    /**
     * Accepts plain digits or correctly grouped thousands like 1,234.5, a trailing dot like "3.",
     * or a leading dot like ".5"; misplaced commas such as "12,34" fail to match.
     */
    private val DECIMAL = Regex("""[+-]?(?:(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\.[0-9]*)?|\.[0-9]+)""")

    /** Parses a currency string into signed integer cents, or null when it cannot be read. */
    fun parseToCents(input: String): Int? {
        val normalized = input.trim().removePrefix("$").trim()
        if (!DECIMAL.matches(normalized)) return null
        return try {
            // Commas are dropped only after the regex has validated grouping; HALF_UP makes 1.005
            // become 101 cents.
            BigDecimal(normalized.replace(",", ""))
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .intValueExact()
        } catch (_: NumberFormatException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }

    /** Returns a manual-entry error message, or null when the input is blank or a valid non-negative amount. */
    fun entryError(input: String): String? {
        if (input.isBlank()) return null
        val cents = parseToCents(input)
        // Checked on the text because "-0.00" parses to 0 cents yet must still be rejected.
        val wasNegative = input.trim().removePrefix("$").trim().startsWith("-")
        return if (cents == null || wasNegative || cents < 0) "Enter an amount like 3.50." else null
    }
}
