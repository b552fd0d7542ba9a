package com.quanetec.app.capture

/** An extra earnings line with its label, date text and amount. */
data class EarningsOtherLine(
    val label: String,
    val dateText: String,
    val amountCents: Int
)
