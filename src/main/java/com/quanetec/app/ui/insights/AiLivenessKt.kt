@file:JvmName("AiLivenessKt")

package com.quanetec.app.ui.insights

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Counts every record at or after [since]; the newest of them all becomes
 *  [AiLiveness.newestAt]. */
fun aiLivenessFrom(
    since: Long,
    windowDays: Int,
    deliveryTimes: List<Long>,
    waitTimes: List<Long>,
    offerTimes: List<Long>,
): AiLiveness {
    // The bound is inclusive: a record stamped exactly at since counts. Each list is filtered on
    // its own, so the three counts can differ.
    val d = deliveryTimes.filter { it >= since }
    val w = waitTimes.filter { it >= since }
    val o = offerTimes.filter { it >= since }
    return AiLiveness(
        deliveries = d.size,
        waits = w.size,
        offers = o.size,
        newestAt = (d + w + o).maxOrNull() ?: 0L,
        windowDays = windowDays,
    )
}

/// A calendar date such as "Mon Jun 7", in the device locale.
internal fun livenessDate(atMs: Long): String =
    SimpleDateFormat("EEE MMM d", Locale.getDefault()).format(Date(atMs))
