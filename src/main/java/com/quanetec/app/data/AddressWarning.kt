package com.quanetec.app.data

/**
 * "Should this offer set off an address warning?" — a per-address verdict driven by tip history
 * and/or a manual flag.
 */
data class AddressWarning(
    val addressId: Long,
    val displayAddress: String,
    val orders: Int,
    val avgTipCents: Double,
    val noTipCount: Int,
    val warnOnOffer: Boolean,
    val note: String? = null,
    val tags: String? = null,
) {
    /** At least one logged delivery to this address had no tip. */
    val hasNoTipHistory: Boolean get() = noTipCount > 0

    /** Warrants a warning when a new offer to this address appears (history OR manual flag). */
    val shouldWarn: Boolean get() = warnOnOffer || hasNoTipHistory

    /** Flagged manually, with no no-tip history behind it. */
    val isManualOnly: Boolean get() = warnOnOffer && !hasNoTipHistory
}
