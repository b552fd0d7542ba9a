package com.quanetec.app.capture

/**
 * A remembered known reading in cents together with its capture time, so a consumer can
 * tell how old the reading is before using it.
 */
data class PendingKnown(val capturedAt: Long, val cents: Int)

/**
 * Pay still to come today: one reading per capture (or per offer group) that awaits its tip, with the
 * pay of the last offer shown before it. Groups already settled or unassigned are left out.
 */
fun pendingKnown(
    pending: List<com.quanetec.app.data.PendingCapture>, offers: List<ShownOffer>,
    groupTotals: Map<Long, Int>, unassigned: Set<Long>,
): List<PendingKnown> = pending
    .filter { it.tipCents == null && it.offerGroupId.let { g -> g == null || (g !in groupTotals && g !in unassigned) } }
    .distinctBy { it.offerGroupId ?: -it.id }
    .mapNotNull { p -> offers.lastOrNull { it.capturedAt <= p.capturedAt }?.let { PendingKnown(p.capturedAt, it.payCents) } }
