package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferRate
import kotlin.math.sqrt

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
        get() = OfferRate.meanSecondsPerOffer(waitSeconds.toDouble(), offerWeight.toInt())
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

fun rateError(
    earnedCents: Double,
    paySqSum: Double,
    payDeliverySum: Double,
    deliverySqSum: Double,
    hours: Double,
): Double {
    // A zero or negative span of hours, or no earnings at all, reports no error rather than
    // dividing by zero.
    if (hours <= 0.0 || earnedCents <= 0.0) return 0.0
    val rate = earnedCents / hours
    // Delta-method variance of the ratio earned/hours, with the rate already divided into the sum:
    // Σpay² − 2r·Σ(pay·delivery) + r²·Σdelivery². Rounding can push it slightly below zero, so it
    // is clamped before the square root. Example: earned 1200, hours 2 gives a rate of 600; with
    // pay² sum 800000, cross sum 1200 and delivery² sum 1, the variance is 800000 − 1440000 +
    // 360000 = −280000, which clamps to 0 and yields an error of 0.
    val variance = paySqSum - 2 * rate * payDeliverySum + rate * rate * deliverySqSum
    return sqrt(variance.coerceAtLeast(0.0)) / hours
}
