/*
 * Builds the one-line summary for a recent offer, leaving out any part that is null or blank after
 * trimming.
 */
package com.quanetec.app.ui.capture

import com.quanetec.app.data.Money
import java.util.Locale

/**
 * Locale.US keeps a period as the decimal mark on any device locale, so 1.94 becomes "1.9 mi".
 */
object RecentOffers {

    /** "$12.30 · 1.9 mi · Store · 100 Example St" — gaps are absences, not dashes. */
    fun line(
        payCents: Int?,
        miles: Double?,
        storeName: String?,
        displayAddress: String,
    ): String = listOfNotNull(
        payCents?.let(Money::formatCents),
        miles?.let(::formatMiles),
        storeName?.trim()?.ifEmpty { null },
        displayAddress.trim().ifEmpty { null },
    ).joinToString(" · ")

    /** One decimal. */
    fun formatMiles(miles: Double): String = String.format(Locale.US, "%.1f mi", miles)
}
