package com.quanetec.app.data

import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.StoreName

class TipperRepository(private val dao: TipperDao) {
    /** Dedupe key for the earnings-pass [crumb]: a pass crumb is written only when its result changes. */
    private var lastEarningsPassSig: String? = null

    /**
     * Earnings passes carry the customer tip per order line, so a recorded row from the
     * last four days whose tip disagrees gets a tip update proposal. Combined-order
     * headers and lines without a tip are left out, as are lines blocked by a pending
     * capture for the same store.
     *
     * @return the differing rows, one compact description each ("row=12, direction=higher")
     */
    private suspend fun detectRecordedTipChanges(offers: List<EarningsOffer>): List<String> {
        val tipped = offers.filter { !isCombinedHeader(it.storeTitle) && it.customerTipCents != null }
        if (tipped.isEmpty()) return emptyList()
        // 345,600,000 ms is four days (4 × 24 × 3,600,000).
        val since = System.currentTimeMillis() - 345_600_000L
        val history = dao.entriesSince(since, "doordash")
        if (history.isEmpty()) return emptyList()
        // Read once before the loop, so every offer in this pass is checked against the same
        // pending list.
        val pendingNow = dao.pendingFor("doordash")
            .filter { it.capturedAt >= since }
        val now = System.currentTimeMillis()
        val diffs = mutableListOf<String>()
        for (offer in tipped) {
            val cents = offer.customerTipCents ?: continue // guarded by the filter above; smart-cast hedge
            val store = StoreName.normalize(offer.storeTitle)
            if (proposalBlockedByPending(store, pendingNow)) {
                crumb("earnings: proposal none (reason=pending_same_store)")
                continue
            }
            val look = recordedTipChange(store, cents, history)
            when (look) {
                is RecordedTipLook.NoMatch, is RecordedTipLook.Agrees -> { /* nothing to say */ }
                is RecordedTipLook.UnknownTip -> {
                    crumb("earnings: proposal none (reason=recorded_tip_unknown)")
                }
                is RecordedTipLook.Ambiguous -> {
                    crumb("earnings: proposal none (reason=ambiguous_store, rows=${look.count})")
                }
                is RecordedTipLook.Differs -> {
                    // The block check gets every non-header line, tipped or not, so it can weigh
                    // the offer against its neighbours in this pass.
                    val block = tipChangeBlock(
                        offer, look.row,
                        offers.filter { !isCombinedHeader(it.storeTitle) }
                    )
                    if (block != null) {
                        crumb("earnings: proposal none (row=${look.row.id}, reason=$block)")
                        continue
                    }
                    // Equal tips never reach here, since they come back as Agrees.
                    val direction = if (cents > look.recordedCents) "higher" else "lower"
                    // The row is listed as differing even when the proposal is not offered.
                    diffs += "row=${look.row.id}, direction=$direction"
                    val outcome = proposeTipUpdate(look.row.id, cents, now)
                    if (outcome == TipUpdateProposalOutcome.OFFERED) {
                        crumb("earnings: proposal offered (row=${look.row.id}, direction=$direction)")
                    } else {
                        crumb("earnings: proposal none (row=${look.row.id}, reason=${outcome.name.lowercase()})")
                    }
                }
            }
        }
        return diffs
    }

    /** Match the tips of the given offers and return how many matched; logs a pass summary when it changes. */
    suspend fun matchTips(offers: List<EarningsOffer>): Int {
        var resolved = 0
        var combinedSkipped = 0
        val blockedLines = linesBlockedByElimination(offers)
        offers.forEachIndexed { index, offer ->
            if (isCombinedHeader(offer.storeTitle)) {
                // Combined-orders header: record the same-store reading, then only a header
                // with at least two store tips is matched by [matchCombined].
                recordSameStoreReading(offer)
                // A header with fewer than two store tips is counted as skipped and marked
                // unmatched instead.
                if (offer.storeTips.size >= 2) resolved += matchCombined(offer)
                else { combinedSkipped++; markCombinedHeaderUnmatched(offer.storeTitle) }
                return@forEachIndexed
            }
            // Lines flagged by linesBlockedByElimination are skipped by index, so the offers list
            // must keep its order.
            if (index in blockedLines) return@forEachIndexed
            val cents = offer.customerTipCents ?: return@forEachIndexed
            reconcileOffer(offer)
            val store = StoreName.normalize(offer.storeTitle)
            // Passes never confirm on their own; autoConfirm is always false here.
            if (matchOneTip(store, cents, offer.basePayCents, offer.peakPayCents, offer.totalCents, autoConfirm = false)) {
                resolved++
            }
        }
        // Runs after the matching loop, so it reads rows as they stand once this pass's own
        // matches have been recorded.
        val recordedDiffs = detectRecordedTipChanges(offers)
        // The signature covers the offer count, match count, skipped headers and each differing
        // row, so a repeat pass with the same result writes no crumbs.
        val sig = "${offers.size}|$resolved|$combinedSkipped|${recordedDiffs.joinToString(",")}"
        if (sig != lastEarningsPassSig) {
            lastEarningsPassSig = sig
            crumb("earnings: pass (offers=${offers.size}, matched=$resolved, combinedSkipped=$combinedSkipped, recordedDiffs=${recordedDiffs.size})")
            recordedDiffs.forEach { crumb("earnings: recorded row differs ($it)") }
        }
        return resolved
    }

}
