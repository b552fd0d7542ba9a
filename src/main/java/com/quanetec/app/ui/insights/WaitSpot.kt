package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferRate

/**
 * One place drivers waited, with its pay, wait time and visit figures; ranked marks whether it
 * takes part in ranking.
 */
data class WaitSpot(
    val latitude: Double,
    val longitude: Double,
    val nearest: String?,
    val offerWeight: Double,
    val earnedCents: Double,
    val waitSeconds: Int,
    val spells: Int,
    val censoredSpells: Int,
    val rankCentsPerHour: Double,
    val centsPerHour: Double,
    val presenceHours: Double?,
    val ranked: Boolean,
    // Visit counts, one per part; all zero by default.
    val visitsByPart: List<Int> = List(4) { 0 },
    val timingContrast: TimingContrast? = null,
    // Sums that feed the lead figure's error estimate (see leadError).
    val paySqSum: Double = 0.0,
    val payDeliverySum: Double = 0.0,
    val deliverySqSum: Double = 0.0,
    // Whether [nearest] names a landmark.
    val nearestIsLandmark: Boolean = true,
) {
    // Offers per hour from the mean gap between offers; 0 when no gap is known or it isn't
    // positive. A 300-second gap gives 3600 / 300 = 12.
    val offersPerHour: Double
        get() = OfferRate.meanSecondsPerOffer(waitSeconds, offerWeight.toInt())
            ?.takeIf { it > 0.0 }?.let { 3600.0 / it } ?: 0.0
    // Earnings per presence hour; null when presence is unknown or not positive.
    val wageCentsPerHour: Double?
        get() = presenceHours?.takeIf { it > 0.0 }?.let { earnedCents / it }

    // The presence-based rate where known, otherwise centsPerHour.
    val leadRate: Double get() = wageCentsPerHour ?: centsPerHour
    // Presence hours when known, otherwise the waited time in hours.
    val leadHours: Double get() = presenceHours ?: (waitSeconds / 3600.0)
    // Spread of the lead rate over the lead hours.
    val leadError: Double get() = rateError(
        earnedCents, paySqSum, payDeliverySum, deliverySqSum, leadHours,
    )
}
