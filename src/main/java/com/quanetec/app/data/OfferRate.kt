package com.quanetec.app.data

/**
 * Mean offer cadence: seconds of offer-screen exposure per offer event.
 * Null when there are no events, or when the exposure is negative — never divide by 0.
 */
object OfferRate {
    /**
     * Example: 90 seconds over 4 events gives 22.5 seconds per offer.
     */
    fun meanSecondsPerOffer(exposureSeconds: Double, events: Int): Double? =
        if (events <= 0 || exposureSeconds < 0) null else exposureSeconds / events
}
