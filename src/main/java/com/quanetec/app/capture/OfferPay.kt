package com.quanetec.app.capture

/**
 * The offer's pay split into its base and peak parts; [qualifyingCents] is their sum.
 */
data class OfferPay(val baseCents: Int, val peakCents: Int) {
    val qualifyingCents: Int get() = baseCents + peakCents
}
