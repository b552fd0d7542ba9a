package com.quanetec.app.data

import com.quanetec.app.capture.OfferPay
import com.quanetec.app.capture.StoreTip

class TipperRepository(private val dao: TipperDao) {

    @Volatile
    private var lastDropoffSeen: Pair<String, Long>? = null

    /**
     * Applies the tip lines read from a DoorDash completion screen to the awaiting captures.
     * A single line is matched by store; several lines are either one customer's multi-order,
     * a DoubleDash from one address, or a stack paired line by line.
     */
    suspend fun matchStoreTips(tips: List<StoreTip>, pay: OfferPay?): SavedTips {
        if (tips.isEmpty()) return SavedTips.NONE
        // Only captures from the last 6 hours are candidates.
        val awaiting = dao.findAllAwaiting(System.currentTimeMillis() - 6 * 60 * 60_000L, "doordash")
        if (awaiting.isEmpty()) return SavedTips.NONE
        // A pay read without a base is treated as no pay at all.
        val offerPay = pay?.takeIf { it.baseCents > 0 }

        if (tips.size == 1) {
            val tip = tips[0]
            val candidates = awaiting
                .filter { storeMatches(it.storeKey, tip.storeName) }
                .ifEmpty {
                    // When no capture's store matches the tip's merchant name, fall back to the
                    // capture named by the last drop-off card. The merchant may show under a
                    // different name at completion.
                    listOfNotNull(relabelledCapture(awaiting, tip.storeName, lastDropoffSeen?.first))
                        .onEach { crumb("completion: merchant relabelled - matched by last drop-off card") }
                }
            if (candidates.isEmpty()) {
                val parked = parkUnmatchedTip(tip, offerPay)
                crumb("completion: no store match \u2014 ${parked.crumb}")
                return SavedTips.NONE
            }
            val capture = when (val choice = attributeSingleTip(candidates, lastDropoffSeen?.first)) {
                is Companion.SingleTipChoice.Sole -> {
                    crumb("completion: store matched (base=${if (offerPay == null) "no" else "yes"})")
                    choice.capture
                }
                is Companion.SingleTipChoice.ByLastCard -> {
                    crumb(
                        "completion: store matched by last drop-off card (${candidates.size} same-store awaiting, base=" +
                            "${if (offerPay == null) "no" else "yes"})"
                    )
                    choice.capture
                }
                // With several same-store captures and no deciding drop-off card, the tip is
                // parked rather than guessed, and every candidate stays awaiting.
                Companion.SingleTipChoice.Park -> {
                    markSameStoreStackUnmatched(candidates)
                    val parked = parkUnmatchedTip(tip, offerPay)
                    crumb("completion: same-store ambiguity \u2014 ${parked.crumb}, ${candidates.size} captures left awaiting")
                    return SavedTips.NONE
                }
            }
            // A delivery row is logged only when a base pay was read. After logging, the capture
            // is deleted so the same tip can't be applied twice.
            if (offerPay != null) {
                logDelivery(
                    capture.displayAddress, null, null, tip.tipCents > 0, tip.tipCents, null, capture.capturedAt,
                    offerMilesFor(capture), offerPay.baseCents, offerPay.peakCents, capture.storeLabel,
                    capture.offerGroupId, capture.customerName, capture.platform
                )
                dao.deletePending(capture.id)
                return SavedTips(1, 1, tip.tipCents)
            }
            // No usable pay: the tip is stored on the capture for review instead of logging a delivery.
            dao.updatePending(
                capture.copy(
                    tipCents = tip.tipCents,
                    tipCapturedAt = System.currentTimeMillis(),
                    status = "ready",
                )
            )
            return SavedTips.NONE
        }

        // Pickups belonging to this completion: within 90 minutes of the first awaiting capture.
        val newest = awaiting.first().capturedAt
        // Assumes awaiting is ordered newest first, so only pickups within 90 minutes before that
        // capture count toward this completion.
        val pickups = awaiting.filter { newest - it.capturedAt <= 90 * 60_000L }
        val addresses = pickups.map { addressKey(it.displayAddress) }.toSet()

        // Several tip lines from one store to one address are separate orders for one customer, so
        // each gets its own row. This check must come before the DoubleDash branch, which would
        // merge them into one row.
        if (addresses.size == 1 && sameStoreMultiOrder(tips)) {
            val orders = tips.size
            // The non-null assertion holds because the newest capture is always within its own
            // 90-minute window, so pickups is never empty.
            val latest = pickups.maxByOrNull { it.capturedAt }!!
            // Pay is split evenly across the orders. With no pay, the splits are computed from
            // zero but not logged.
            val baseSplit = OfferTipReading.evenSplit(offerPay?.baseCents ?: 0, orders)
            val peakSplit = OfferTipReading.evenSplit(offerPay?.peakCents ?: 0, orders)
            tips.forEachIndexed { index, tip ->
                logDelivery(
                    latest.displayAddress, null, null, tip.tipCents > 0, tip.tipCents,
                    "$orders orders for one customer \u2014 DoorDash pay split evenly", latest.capturedAt,
                    // Miles are only counted once, on the first order.
                    if (index == 0) offerMilesFor(latest) else null,
                    if (offerPay != null) baseSplit[index] else null,
                    if (offerPay != null) peakSplit[index] else null,
                    latest.storeLabel, latest.offerGroupId, latest.customerName, latest.platform
                )
            }
            // Every pickup in the window is removed, including captures that the tip lines didn't
            // account for one by one.
            for (capture in pickups) {
                dao.deletePending(capture.id)
            }
            crumb("completion: $orders orders for one customer saved as $orders rows (pickups=${pickups.size})")
            return SavedTips(orders, orders, tips.sumOf { it.tipCents })
        }

        if (addresses.size == 1) {
            // DoubleDash to one address: all tip lines go into a single row.
            val tipTotal = tips.sumOf { it.tipCents }
            val latest = pickups.maxByOrNull { it.capturedAt }!!
            // Store labels are joined in pickup order with blanks and repeats dropped. If all
            // labels are blank, the latest capture's label is used instead.
            val stores = pickups
                .sortedBy { it.capturedAt }
                .map { it.storeLabel.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(" + ")
            logDelivery(
                latest.displayAddress, null, null, tipTotal > 0, tipTotal, null, latest.capturedAt,
                offerMilesFor(latest), offerPay?.baseCents, offerPay?.peakCents,
                stores.ifEmpty { latest.storeLabel }, latest.offerGroupId, latest.customerName, latest.platform
            )
            for (capture in pickups) {
                dao.deletePending(capture.id)
            }
            crumb("completion: DoubleDash saved (tip lines=${tips.size}, pickups=${pickups.size})")
            return SavedTips(1, tips.size, tipTotal)
        }

        // Stack: tip lines are paired with captures by position.
        val ordered = pickups.sortedBy { it.capturedAt }
        // The group id is only passed to parked lines when every paired pickup shares one, and is
        // null otherwise.
        val offerGroupId = ordered.map { it.offerGroupId }.distinct().singleOrNull()
        val paired = pairStackTips(tips, ordered)
        val lines = tips.size
        // Two or more paired lines from the same store with different tips can't be told apart, so
        // their pairing rests only on position. This is only noted in the log, not parked.
        val contested = contestedSameStoreLines(tips.map { it.storeName to it.tipCents })
            .count { paired[it] != null }
        if (contested >= 2) {
            crumb("completion: same-store lines with different tips paired by position (lines=$contested)")
        }
        val saved = ArrayList<StoreTip>()
        // Each line gets an equal share of base and peak, with the leftover cents on the earliest
        // lines: base 1000 over 3 lines gives 334, 333, 333, so the shares always add back to the
        // full pay.
        tips.forEachIndexed { index, tip ->
            // Even split of the offer pay; the remainder cents go to the first lines.
            val linePay = if (offerPay != null) {
                OfferPay(
                    offerPay.baseCents / lines + (if (index < offerPay.baseCents % lines) 1 else 0),
                    offerPay.peakCents / lines + (if (index < offerPay.peakCents % lines) 1 else 0),
                )
            } else {
                null
            }
            val capture = paired[index]
            if (capture == null) {
                // Counts identical store-and-tip lines so the parked tip knows how many
                // look-alikes came in this completion.
                val sameLines = tips.count {
                    storeMatches(it.storeName, tip.storeName) && it.tipCents == tip.tipCents
                }
                val parked = parkUnmatchedTip(tip, linePay, offerGroupId, sameLines)
                crumb("completion: stack line, no capture \u2014 ${parked.crumb}")
            } else if (linePay != null) {
                logDelivery(
                    capture.displayAddress, null, null, tip.tipCents > 0, tip.tipCents,
                    "DoorDash pay split evenly across the stack", capture.capturedAt, offerMilesFor(capture),
                    linePay.baseCents, linePay.peakCents, capture.storeLabel, capture.offerGroupId,
                    capture.customerName, capture.platform
                )
                dao.deletePending(capture.id)
                saved.add(tip)
            } else {
                dao.updatePending(
                    capture.copy(
                        tipCents = tip.tipCents,
                        tipCapturedAt = System.currentTimeMillis(),
                        status = "ready",
                    )
                )
            }
        }
        crumb("completion: stack tip lines=${tips.size} saved=${saved.size}")
        // Only lines logged with pay are counted in the result.
        return SavedTips.of(saved)
    }
}
