package com.quanetec.app.ui.insights

/** One day or time-of-day bucket: its average earnings per delivery, shrunk figure and counts. */
data class WhenStat(
    val label: String,
    val avgCentsPerDelivery: Int,
    val modelAvgCentsPerDelivery: Int,
    val deliveries: Int,
    val avgTipCents: Int?,
    val order: Int,
)
