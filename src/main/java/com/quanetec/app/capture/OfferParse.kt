package com.quanetec.app.capture

/**
 * One scraped offer card. [fingerprint] joins the store name, pay and miles into one key.
 */
data class OfferParse(
    val platinum: Boolean,
    val payCents: Int?,
    val miles: Double?,
    val storeName: String?,
) {
    /**
     * A missing field is written as "null", so cards lacking the same fields share a key when the
     * rest matches.
     */
    val fingerprint: String get() = "$storeName|$payCents|$miles"
}
