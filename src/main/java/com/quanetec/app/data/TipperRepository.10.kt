package com.quanetec.app.data

import com.quanetec.app.capture.DeliveryCapture
import com.quanetec.app.capture.OfferPay
import com.quanetec.app.capture.StoreName
import com.quanetec.app.capture.StoreTip

class TipperRepository(private val dao: TipperDao) {

    private val earningsBlockCrumbed = HashSet<String>()

    /** Park a tip that matched no pending capture. A tip without a store is
     * not parked. Otherwise parkDecision, looking at the recent address-less
     * captures, decides whether this is the same sheet read again, whether
     * the pay of an existing row gets filled in, or whether a new ready row
     * is inserted. */
    private suspend fun parkUnmatchedTip(
        t: StoreTip, captured: OfferPay?, offerGroupId: Long? = null,
        sameSheetLines: Int = 1,
    ): ParkOutcome {
        val store = StoreName.normalize(t.storeName)
        // A store that normalizes to blank cannot be matched later, so the tip is dropped rather
        // than parked.
        if (store.isBlank()) return ParkOutcome.NO_STORE
        val now = System.currentTimeMillis()
        // Only address-less captures from the last 30 minutes are considered, e.g. at 12:40 rows
        // back to 12:10.
        val recent = dao.findRecentCapturesByAddress("(address not captured)", now - 30 * 60_000L, "doordash")
        when (
            val decision = TipperRepository.parkDecision(
                recent, store, t.tipCents, offerGroupId,
                captured != null, sameSheetLines, now,
            )
        ) {
            ParkDecision.SameSheet -> return ParkOutcome.SAME_SHEET
            ParkDecision.Insert -> {}
            is ParkDecision.FillPay -> {
                dao.updatePending(
                    decision.row.copy(baseCents = captured?.baseCents, peakCents = captured?.peakCents),
                )
                return ParkOutcome.PAY_FILLED
            }
        }
        // Fresh timestamp taken after the suspending lookup, so capturedAt and updatedAt reflect
        // the insert time, not the earlier window start.
        val now0 = System.currentTimeMillis()
        dao.insertPending(PendingCapture(
            capturedAt = now0,
            storeKey = store,
            storeLabel = store,
            customerName = null,
            displayAddress = "(address not captured)",
            tipCents = t.tipCents,
            baseCents = captured?.baseCents,
            peakCents = captured?.peakCents,
            updatedAt = now0,
            status = "ready",
            offerGroupId = offerGroupId,
        ))
        return ParkOutcome.PARKED
    }

    /** Miles for a pending capture: from the offer for its store first, then
     * from its offer group - but only when that group is one delivery. */
    private suspend fun offerMilesFor(capture: PendingCapture): Double? {
        // Offers from the three hours before the capture.
        val offers = dao.recentOffersWithMiles(
            capture.capturedAt,
            capture.capturedAt - 3 * 60 * 60_000L,
            capture.platform,
        )
        // A blank store key cannot match an offer, so it goes straight to the group fallback.
        if (capture.storeKey.isNotBlank()) {
            offerMilesFrom(offers, capture.storeKey, capture.offerGroupId)?.let { return it }
        }
        // Group fallback: the group's miles belong to this capture only when
        // the group covers exactly one delivery.
        val group = capture.offerGroupId ?: return null
        val grouped = dao.deliveriesInGroup(group)
        val stillPending = dao.pendingInGroup(group)
        // Group miles go to this capture only when the group is one delivery; with more, a single
        // figure cannot be split, so distance stays unset instead of being copied to each.
        if (!groupIsOneDelivery(grouped, stillPending, capture.offerOrderCount)) {
            crumb("miles: offer covers more than one delivery - distance left unmeasured")
            return null
        }
        val avgMiles = offerMilesByGroup(offers, group)?.also {
            crumb("miles: store label disagreed with the offer - distance taken from the offer group")
        }
        return avgMiles
    }

    private fun sameDeliveryDespiteLabel(existing: PendingCapture, capture: DeliveryCapture): Boolean =
        Companion.sameDeliveryDespiteLabel(existing, capture)

    private fun isPlaceholderName(name: String): Boolean =
        Companion.isPlaceholderName(name)

    private fun addressKey(displayAddress: String): String =
        Companion.addressKeyOf(displayAddress)

    /** Match one earnings tip line to the single capture awaiting it for the
     * store. Lines that ReturnPay blocks fill nothing (crumbed once per store,
     * tip and reason). With autoConfirm the delivery is logged and the pending
     * row removed; otherwise the row gets the tip and pay and is marked ready.
     * Several awaiting rows for one store are marked unmatched instead. */
    private suspend fun matchOneTip(
        storeKey: String, tipCents: Int, base: Int?, peak: Int?, total: Int?,
        autoConfirm: Boolean,
    ): Boolean {
        if (storeKey.isBlank()) return false
        // Look back four days.
        val since = System.currentTimeMillis() - 4 * 24 * 60 * 60_000L
        val pending = dao.pendingFor("doordash")
        val entries = dao.entriesSince(since, "doordash")
        val block = ReturnPay.earningsBlock(storeKey, tipCents, pending, entries)
        if (block != null) {
            // HashSet.add is true only the first time, so each store, tip and reason is crumbed
            // once for the life of this repository, however often the same line is read again.
            if (earningsBlockCrumbed.add("$storeKey|$tipCents|$block")) {
                crumb("earnings: line fills nothing (reason=$block)")
            }
            return false
        }
        val awaiting = dao.findAllAwaiting(since, "doordash")
            .filter { storeMatches(it.storeKey, storeKey) }
        // Several awaiting rows for one store cannot be told apart by the tip alone, so none of
        // them is filled and all are marked unmatched below.
        if (awaiting.size <= 1) {
            // Zero awaiting rows means nothing to fill, and the line is reported as unmatched.
            val row = soleMatch(awaiting) ?: return false
            if (autoConfirm) {
                logDelivery(
                    row.displayAddress, null, null, tipCents > 0, tipCents, null, row.capturedAt,
                    baseCents = base,
                    peakCents = peak,
                    storeLabel = row.storeLabel,
                    offerGroupId = row.offerGroupId,
                    customerName = row.customerName,
                    platform = row.platform,
                )
                // The delivery is logged before the pending row is removed, so a failure between
                // the two leaves the row in place.
                dao.deletePending(row.id)
                return true
            }
            dao.updatePending(
                row.copy(
                    tipCents = tipCents,
                    baseCents = base,
                    peakCents = peak ?: row.peakCents,
                    totalCents = total,
                    updatedAt = System.currentTimeMillis(),
                    status = "ready",
                    unmatchedReason = null,
                ),
            )
            return true
        }
        markSameStoreStackUnmatched(awaiting)
        return false
    }
}
