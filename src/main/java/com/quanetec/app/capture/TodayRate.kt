package com.quanetec.app.capture

/**
 * Today's $/hr as read from the screen, in cents per hour (null when not available), together with the
 * gate label describing it.
 */

data class TodayRate(val perHourCents: Double?, val gate: String)

/**
 * Today's pay per hour: settled deliveries and pending pay since [dayStart], over the engaged and
 * waiting time since then. Under an hour of time gives no rate.
 */
fun todayRate(
    now: Long, dayStart: Long,
    deliveries: List<com.quanetec.app.data.AreaDelivery>,
    engaged: List<com.quanetec.app.data.EngagedSegment>,
    waitSamples: List<com.quanetec.app.data.WaitSample>,
    pending: List<PendingKnown>,
): TodayRate {
    val cents = deliveries.filter { it.timestamp in dayStart..now }
        .sumOf { (it.tipAmountCents ?: 0) + (it.baseCents ?: 0) + (it.peakCents ?: 0) } +
        pending.filter { it.capturedAt >= dayStart }.sumOf { it.cents }
    val hours = (engaged.filter { it.startedAt >= dayStart }.sumOf { it.seconds } +
        waitSamples.filter { it.capturedAt >= dayStart }.sumOf { it.waitSeconds.toLong() }) / 3600.0
    return if (hours < 1.0) TodayRate(null, "under-1h") else TodayRate(cents / hours, "ok")
}
