/*
 * An offer's pay in cents, hours, platinum flag and capture time.
 */
package com.quanetec.app.ui.insights

data class PricedOffer(
    val payCents: Double,
    val hours: Double,
    val platinum: Boolean,
    val capturedAt: Long = 0
) {
    /**
     * Pay per hour; 0.0 when hours isn't positive, so there is never a division by zero.
     */
    val perHourCents: Double
        get() = if (hours > 0) payCents / hours else 0.0
}
