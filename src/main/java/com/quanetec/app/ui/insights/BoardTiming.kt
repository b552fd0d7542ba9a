package com.quanetec.app.ui.insights

/** When a spot's visits have happened, by part of day. */
data class BoardTiming(
    val partIndex: Int,
    val partName: String,
    val visits: Int,
    val totalVisits: Int,
)
