package com.quanetec.app.capture

/**
 * Label, date text and amount joined by "|" form the key for one offer line.
 */
private val OfferSignature = { o: EarningsOtherLine -> "${o.label}|${o.dateText}|${o.amountCents}" }
