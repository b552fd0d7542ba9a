package com.quanetec.app.capture

/**
 * Offer-style pay breakdown from the DoorDash earnings screen.
 */
data class EarningsOffer(
    val storeTitle: String,
    val totalCents: Int?,
    val basePayCents: Int?,
    val peakPayCents: Int?,
    /** DoorDash Pay amount, if known. */
    val doorDashPayCents: Int? = null,
    val baseComponentCents: Int? = null,
    val customerTipCents: Int?,
    /** Tips per store. */
    val storeTips: List<EarningsStoreTip> = emptyList()
)
