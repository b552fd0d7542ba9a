package com.quanetec.app.data

/** Delivery and tip totals for one bucket. */
data class TipBucket(
    val bucket: Int,
    val deliveries: Int,
    val tippedCount: Int,
    val totalTipCents: Int,
)
