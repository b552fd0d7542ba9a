package com.quanetec.app.data

import androidx.room.Dao
import androidx.room.Transaction

@Dao
interface TipperDao {
    // --- multi-leg tip capture ---

    /**
     * Records one reading showing (part of) a stacked offer, merging monotonically: the deepest
     * `depth` and leg-count high-water marks, and for each aggregate the newest non-null value
     * (a null keeps the stored one).
     *
     * Providing candidateCents REPLACES the offerGroupId group's candidates, indexed by position:
     * kept when the new reading covers at least as many items as the stored candidates; ignored
     * when it covers fewer. Skipped once any candidate is assigned.
     *
     * No-op when `depth` regresses below the stored high-water, so out-of-order captures can't demote
     * a complete offer to a partial one.
     */
    suspend fun recordOfferTipReading(
        offerGroupId: Long,
        depth: Int,
        legCount: Int,
        combinedTotalCents: Int? = null,
        doorDashPayCents: Int? = null,
        basePayCents: Int? = null,
        combinedTipCents: Int? = null,
        candidateCents: List<Int> = emptyList(),
        seenAt: Long,
    ) {
        val existing = offerTipReading(offerGroupId)
        // Equal depth is not stale, so a repeat reading at the same depth still merges its
        // aggregates and refreshes seenAt.
        if (existing != null && depth < existing.depth) return // stale/out-of-order: keep the deeper history
        // The deeper reading wins. An existing depth of 2 with an incoming 3 stores 3, so a
        // complete offer is never demoted.
        val newDepth = maxOf(depth, existing?.depth ?: depth)
        val newLegCount = maxOf(legCount, existing?.legCount ?: legCount)
        upsertOfferTipReading(
            OfferTipReading(
                offerGroupId = offerGroupId,
                depth = newDepth,
                legCount = newLegCount,
                combinedTotalCents = combinedTotalCents ?: existing?.combinedTotalCents,
                doorDashPayCents = doorDashPayCents ?: existing?.doorDashPayCents,
                basePayCents = basePayCents ?: existing?.basePayCents,
                combinedTipCents = combinedTipCents ?: existing?.combinedTipCents,
                seenAt = seenAt,
            ),
        )
        if (candidateCents.isNotEmpty()) {
            val stored = offerTipCandidates(offerGroupId)
            val assigned = stored.any { it.assignedPendingId != null }
            // A shorter list is taken as a partial view of the same offer; e.g. 3 stored
            // candidates are replaced by 3 or 4 new ones, but not by 2.
            if (!assigned && (stored.isEmpty() || candidateCents.size >= stored.size)) {
                // The old rows are deleted before inserting, so stopIds from a longer earlier list
                // cannot linger past the new list's length.
                clearOfferTipCandidates(offerGroupId)
                insertOfferTipCandidates(
                    candidateCents.mapIndexed { stopId, cents ->
                        OfferTipCandidate(
                            offerGroupId = offerGroupId,
                            stopId = stopId,
                            cents = cents,
                        )
                    },
                )
            }
        }
    }

    /**
     * Marks proposal `id` as confirmed and applies its cents onto the linked tip entry in one
     * transaction. Returns false when no proposal row was updated, leaving the entry untouched.
     */
    @Transaction
    suspend fun applyTipUpdateProposal(
        id: Long,
        tipEntryId: Long,
        cents: Int,
        at: Long,
    ): Boolean {
        val updated = resolveTipUpdateProposal(id, "confirmed", at)
        // Zero rows means the proposal id matched nothing. The tip entry is left as it was.
        if (updated == 0) return false
        // The entered cents go through fromEnteredAmount, which derives both the stored amount and
        // the tipped flag.
        val record = TipRecord.fromEnteredAmount(cents)
        updateEntryTip(tipEntryId, record.amountCents, record.tipped)
        return true
    }

    /**
     * Records one screening of an offer: inserts a new row or refreshes the one already seen for the
     * normalized address, then prunes the log, keeping 25 rows with a cutoff 30 days before this
     * sighting.
     */
    @Transaction
    suspend fun recordSeenOffer(row: SeenOffer) {
        // Insert-ignore followed by refresh gives upsert behaviour keyed on the normalized
        // address. A new row is inserted, and a repeat sighting updates its time, pay and miles.
        insertSeenOfferIgnore(row)
        refreshSeenOffer(
            normalizedAddress = row.normalizedAddress,
            seenAt = row.seenAt,
            displayAddress = row.displayAddress,
            storeName = row.storeName,
            payCents = row.payCents,
            miles = row.miles,
        )
        // 30 days in milliseconds.
        pruneSeenOffers(keep = 25, olderThan = row.seenAt - 2_592_000_000L)
    }

    // --- historical reimbursement differences ---

    @Transaction
    suspend fun recordReimbursement(
        date: String,
        amountCents: Int,
        seenAt: Long,
    ) {
        // There is one reimbursement row per date string.
        val existing = reimbursementForDate(date)
        when {
            existing == null -> {
                insertReimbursement(
                    Reimbursement(
                        date = date,
                        amountCents = amountCents,
                        createdAt = seenAt,
                    ),
                )
            }
            existing.amountCents == amountCents -> {
                // Unchanged amount: keep the existing row and its creation timestamp.
            }
            else -> {
                // A different amount replaces the stored one for that date.
                updateReimbursement(existing.copy(amountCents = amountCents, acknowledgedAt = null))
            }
        }
    }
}
