package com.quanetec.app.data

import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.StoreName
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TipperRepository(
    private val dao: TipperDao,
) {
    private val returnLock = Mutex()

    // Tags one leftover leg of the given offer groups with the reason; returns (leftovers, tagged).
    suspend fun markUnassignedPending(groupIds: Set<Long>, reason: String): Pair<Int, Int> {
        if (groupIds.isEmpty()) return 0 to 0
        val now = System.currentTimeMillis()
        // The cutoff is four days in milliseconds, so only legs seen within that window count as
        // leftovers.
        val cutoff = now - 4 * 24 * 60 * 60_000L
        val leftovers = dao.findAllAwaiting(cutoff, "doordash").filter { it.offerGroupId in groupIds }
        // With nothing to tag, the leftovers are still counted so callers can tell "none found"
        // from "found but untagged".
        val leg = unassignLegToTag(leftovers) ?: return leftovers.size to 0
        dao.updatePending(leg.copy(unmatchedReason = reason))
        return leftovers.size to 1
    }

    // --- Internals ---

    private suspend fun markSameStoreStackUnmatched(rows: List<PendingCapture>) {
        var marked = 0
        for (row in rows) {
            // A reason that shouldRecordSameStoreReason rejects is left in place rather than
            // overwritten.
            if (!shouldRecordSameStoreReason(row.unmatchedReason)) continue
            dao.updatePending(row.copy(unmatchedReason = "same_store_stack"))
            marked++
        }
        if (marked > 0) {
            crumb("earnings: same-store stack — ${rows.size} rows awaiting, reason recorded on $marked")
        }
    }

    // Splits the offer's base and peak pay evenly across its store lines (the remainder going
    // to the first lines) and matches each line's tip; returns how many lines were filled.
    private suspend fun matchCombined(offer: EarningsOffer): Int {
        val n = offer.storeTips.size
        val contested = contestedSameStoreLines(offer.storeTips.map { StoreName.normalize(it.storeTitle) to it.tipCents })
        var filled = 0
        offer.storeTips.forEachIndexed { i, st ->
            val basePart = offer.basePayCents?.let { it / n + if (i < it % n) 1 else 0 }
            val peakPart = offer.peakPayCents?.let { it / n + if (i < it % n) 1 else 0 }
            // The total stays null when base pay is unknown, even if peak pay is present; a
            // missing peak counts as zero.
            val totalPart = basePart?.let { it + (peakPart ?: 0) + st.tipCents }
            if (matchOneTip(StoreName.normalize(st.storeTitle), st.tipCents, basePart, peakPart, totalPart, false)) filled++
        }
        crumb("earnings: combined offer split (lines=$n, filled=$filled, same-store differing=${contested.size})")
        return filled
    }

    // Under the return lock, holds the original delivery of a returned order in Review.
    suspend fun holdForReturn(store: String, street: String?, legSeenAt: Long): ReturnPay.Hold =
        returnLock.withLock {
            val now = System.currentTimeMillis()
            // Reading the pending rows inside the lock keeps a concurrent hold or rearm from
            // acting on the same snapshot.
            val pending = dao.pendingFor("doordash")
            val held = ReturnPay.holdPlan(pending, store, street, legSeenAt, now)
            if (held != null) {
                dao.updatePending(held)
                crumb("return: original delivery held in Review (street=${if (street == null) "no" else "yes"})")
                ReturnPay.Hold.HELD
            } else if (ReturnPay.alreadyHeld(pending, store, street, now)) {
                ReturnPay.Hold.ALREADY_HELD
            } else {
                val awaiting = pending.count { it.status == "awaiting_tip" }
                crumb("return: nothing held (awaiting=$awaiting, street=${if (street == null) "no" else "yes"})")
                ReturnPay.Hold.NOTHING_HELD
            }
        }

    // Under the return lock, passes each rearmable capture to rearm and returns how many there were.
    suspend fun rearmReturnHolds(rearm: (PendingCapture) -> Unit): Int =
        returnLock.withLock {
            val due = ReturnPay.rearmable(dao.pendingFor("doordash"), System.currentTimeMillis())
            // rearm runs while the lock is held, so it must not call back into holdForReturn or
            // rearmReturnHolds.
            due.forEach(rearm)
            due.size
        }
}
