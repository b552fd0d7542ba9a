package com.quanetec.app.data

import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.StoreName
import com.quanetec.app.capture.SumMismatch

class TipperRepository(private val dao: TipperDao) {

    /** Marks awaiting rows of the last four days whose store is one of the combined header's
     *  stores with the unmatched reason `combined_header`, so reports carry an explicit reason. */
    private suspend fun markCombinedHeaderUnmatched(header: String) {
        val stores = combinedHeaderStores(header)
        if (stores.isEmpty()) return
        // 345_600_000 ms is four days (4 × 86,400,000), so only awaiting rows from that window are
        // considered.
        val cutoff = System.currentTimeMillis() - 345_600_000L
        var marked = 0
        dao.findAllAwaiting(cutoff, "doordash").forEach { row ->
            if (row.unmatchedReason != null) return@forEach
            if (stores.none { storeMatches(row.storeKey, it) }) return@forEach
            dao.updatePending(row.copy(unmatchedReason = "combined_header"))
            marked++
        }
        if (marked > 0) crumb("earnings: combined header unfilled — reason recorded on $marked row(s)")
    }

    /** Logs a crumb when base + peak + tip doesn't add up to the offer total. Offers missing
     *  any of these components are skipped. */
    private fun reconcileOffer(offer: EarningsOffer) {
        val total = offer.totalCents ?: return
        val base = offer.basePayCents ?: return
        val tip = offer.customerTipCents ?: return
        val peak = offer.peakPayCents ?: return
        // For example, base 300 + peak 100 + tip 450 = 850 against a total of 900 logs a mismatch
        // of 50.
        val sum = base + peak + tip
        if (sum == total) return
        val mismatch = SumMismatch.of(total, sum, base, peak, listOf(tip))
        crumb("earnings: SUM MISMATCH ($mismatch)")
    }

    /** Indices (into [offers]) of same-store lines that elimination did not pick for an awaiting
     *  row. When elimination can't resolve, every line of that stack is returned and the row is
     *  marked unmatched. */
    private suspend fun linesBlockedByElimination(offers: List<EarningsOffer>): Set<Int> {
        val same = offers.withIndex().filter { !isCombinedHeader(it.value.storeTitle) }
        // With fewer than two non-combined lines there is nothing to disambiguate, so nothing is
        // blocked.
        if (same.size < 2) return emptySet()
        val cutoff = System.currentTimeMillis() - 345_600_000L
        val awaiting = dao.findAllAwaiting(cutoff, "doordash")
        if (awaiting.isEmpty()) return emptySet()
        val blocked = HashSet<Int>()
        awaiting.forEach { row ->
            val lines = same.filter { offer ->
                storeMatches(row.storeKey, StoreName.normalize(offer.value.storeTitle))
            }
            // A row matching zero or one line is not ambiguous and blocks nothing.
            if (lines.size < 2) return@forEach
            // Several awaiting rows for the same store: leave these lines alone.
            if (awaiting.count { storeMatches(it.storeKey, row.storeKey) } > 1) return@forEach
            val groupId = row.offerGroupId
            val siblings = groupId
                ?.let { dao.entriesForGroup(it) }
                ?: emptyList()
            val recent = dao.entriesSince(cutoff, "doordash")
            val history = eliminationHistory(row.storeKey, siblings, recent)
            val chosen = resolveByElimination(lines.map { (index, offer) ->
                PayLine(
                    index,
                    offer.customerTipCents ?: -1,
                    // Non-tip earnings: total minus tip.
                    offer.totalCents?.let { it - (offer.customerTipCents ?: 0) },
                )
            }, history)
            // Every line except the chosen one is blocked; with no choice, all of them are.
            blocked += lines.map { it.index }.filter { it != chosen }
            if (chosen == null) {
                // Only this row is parked, so other awaiting rows are left for their own pass.
                markSameStoreStackUnmatched(listOf(row))
                crumb("earnings: same-store lines=${lines.size} unresolved — parked, not guessed")
            } else crumb("earnings: same-store resolved by elimination (${lines.size} lines, ${siblings.size} in history)")
        }
        // Blocked indices are the union across all rows, so a line chosen for one row may still be
        // blocked by another row.
        return blocked
    }

    /** Records a tip reading for a same-store header offer, provided the matching awaiting rows
     *  share exactly one offer group. */
    private suspend fun recordSameStoreReading(offer: EarningsOffer) {
        if (!isSameStoreHeader(offer.storeTitle)) return
        val stores = combinedHeaderStores(offer.storeTitle)
        val cutoff = System.currentTimeMillis() - 345_600_000L
        val groups = dao.findAllAwaiting(cutoff, "doordash")
            .filter { storeMatches(it.storeKey, stores.first()) }
            .mapNotNull { it.offerGroupId }.distinct()
        // singleOrNull gives null for both zero and several groups, and the log below tells these
        // cases apart.
        val group = groups.singleOrNull()
        if (group == null) {
            crumb("earnings: same-store reading skipped (offer group ${if (groups.isEmpty()) "unknown" else "ambiguous"})")
            return
        }
        // A single store tip is not treated as a candidate list, so fewer than two tips record no
        // candidates.
        val tips = if (offer.storeTips.size >= 2) offer.storeTips.map { it.tipCents } else emptyList()
        val depth = readingDepth(offer)
        // Legs is the number of stores in the header; depth comes from readingDepth.
        recordOfferTipReading(group, depth, stores.size,
            offer.totalCents, offer.doorDashPayCents, offer.baseComponentCents, offer.customerTipCents, tips)
        crumb("earnings: same-store reading (legs=${stores.size}, depth=$depth, candidates=${tips.size}, tips=${offer.customerTipCents != null})")
    }

}
