package com.quanetec.app.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

object Money {

    /**
     * Parse a user-entered currency string into integer cents. Accepts "1234", "1234.5", "1234.56",
     * optional leading "$". Returns null if the input is not a valid currency amount.
     */
    fun parseToCents(input: String): Int? {
        val trimmed = input.trim().removePrefix("$").trim()
        if (trimmed.isEmpty()) return null
        return try {
            // No comma or grouping support here; "1,234" throws and returns null.
            BigDecimal(trimmed)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
                .toInt()
        } catch (_: NumberFormatException) {
            null
        }
    }

    fun formatCents(cents: Int): String {
        val format = NumberFormat.getCurrencyInstance(Locale.US)
        // Formats in US dollars regardless of device locale; 350 gives "$3.50".
        return format.format(cents / 100.0)
    }
}
