/*
 * Builds one sentence naming what each insight still needs: waits for "Worth the wait", then
 * weekday or same-hour deliveries for "Where to dash next". The wait count can come from
 * waitsNeeded below.
 */
package com.quanetec.app.ui.insights

fun readinessNeedLine(
    waitsNeeded: Int?,
    deliveriesNeeded: Int,
    hourDeliveriesNeeded: Int,
    dayLabel: String,
): String? {
    val parts = mutableListOf<String>()
    if (waitsNeeded != null && waitsNeeded > 0) {
        val noun = if (waitsNeeded == 1) "wait that ends" else "waits that end"
        parts += "Worth the wait needs $waitsNeeded more $noun in an offer"
    }
    // The hour count is shown only when no weekday deliveries are owed.
    if (deliveriesNeeded > 0) {
        parts += "Where to dash next needs $deliveriesNeeded more $dayLabel ${if (deliveriesNeeded == 1) "delivery" else "deliveries"}"
    } else if (hourDeliveriesNeeded > 0) {
        parts += "Where to dash next needs $hourDeliveriesNeeded more ${if (hourDeliveriesNeeded == 1) "delivery" else "deliveries"} in your busiest $dayLabel hour"
    }
    // Returns null when nothing is owed, so there is no empty sentence; two needs join as "…offer;
    // Where to dash…".
    return if (parts.isEmpty()) null else parts.joinToString("; ") + "."
}

/** Derive [waitsNeeded] from the wait-shape view: its [WaitShapeView.floor] minus the current
 *  [WaitShapeView.events], never below zero. Null when the view isn't absent. */
fun waitsNeeded(v: WaitShapeView): Int? =
    if (v.isAbsent) (v.floor - v.events).coerceAtLeast(0) else null
