package com.quanetec.app.ui.insights

/**
 * Additive evidence for one spot: lat/lon sums for the centroid, offer weight, earnings, wait and
 * spell counts, delivery hours, the sums for the pay/delivery fit and visits per part of the day.
 */
data class SpotEvidence(
    val latSum: Double = 0.0,
    val lonSum: Double = 0.0,
    val points: Int = 0,
    val offerWeight: Double = 0.0,
    val earnedCents: Double = 0.0,
    val waitSeconds: Int = 0,
    val spells: Int = 0,
    val censoredSpells: Int = 0,
    val deliveryHours: Double = 0.0,
    /** Fit sums: Σ pay², Σ pay·delivery, Σ delivery². */
    val paySqSum: Double = 0.0,
    val payDeliverySum: Double = 0.0,
    val deliverySqSum: Double = 0.0,
    /** Visits per part of the day, four buckets. */
    val visitsByPart: List<Int> = List(4) { 0 },
)
