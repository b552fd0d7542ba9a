package com.quanetec.app.data

import com.quanetec.app.capture.StoreName
import kotlinx.coroutines.flow.Flow

/**
 * Proposals are keyed by entry and amount, so repeated sightings of one amount yield a single
 * decision.
 */
class TipperRepository(private val dao: TipperDao) {

    /**
     * Register that [source] showed [proposedCents] as the tip on an existing entry.
     *
     * Returns early for a missing row, an unknown recorded tip, a matching amount, or an
     * amount already decided or already offered; otherwise supersedes any outstanding
     * offered proposal for the same row and offers a new one.
     */
    suspend fun proposeTipUpdate(
        tipEntryId: Long,
        proposedCents: Int,
        seenAt: Long,
        source: String,
    ): TipUpdateProposalOutcome {
        val entry = dao.entryById(tipEntryId) ?: return TipUpdateProposalOutcome.NO_SUCH_ROW
        val recorded = entry.tipAmountCents
            ?: return TipUpdateProposalOutcome.RECORDED_TIP_UNKNOWN
        if (recorded == proposedCents) return TipUpdateProposalOutcome.AGREES
        // Duplicate checks run after the agreement check, so an amount equal to the recorded tip
        // never reaches the proposal table.
        if (dao.decidedProposalCount(tipEntryId, proposedCents) > 0) {
            return TipUpdateProposalOutcome.ALREADY_DECIDED
        }
        if (dao.offeredProposalCount(tipEntryId, proposedCents) > 0) {
            return TipUpdateProposalOutcome.ALREADY_OFFERED
        }
        // A different amount replaces the pending one.
        dao.supersedeOfferedProposals(tipEntryId, seenAt)
        dao.insertTipUpdateProposal(
            TipUpdateProposal(
                tipEntryId = tipEntryId,
                proposedCents = proposedCents,
                recordedCents = recorded,
                source = source,
                proposedAt = seenAt,
            ),
        )
        return TipUpdateProposalOutcome.OFFERED
    }

    /**
     * Apply a live proposal to its entry's tip; a proposal whose recorded amount no longer
     * matches the entry is marked superseded.
     */
    suspend fun confirmTipUpdate(proposalId: Long, at: Long = System.currentTimeMillis()): TipUpdateApplyOutcome {
        val proposal = dao.tipUpdateProposal(proposalId) ?: return TipUpdateApplyOutcome.GONE
        // A proposal already declined, superseded or applied cannot be confirmed again.
        if (!proposal.isLive) return TipUpdateApplyOutcome.GONE
        val entry = dao.entryById(proposal.tipEntryId) ?: return TipUpdateApplyOutcome.GONE
        // The proposal captured the tip it was measured against; if the entry changed since,
        // applying would overwrite a newer value, so it is closed as superseded instead.
        if (entry.tipAmountCents != proposal.recordedCents) {
            dao.resolveTipUpdateProposal(proposalId, "superseded", at)
            return TipUpdateApplyOutcome.STALE
        }
        // The apply step can still fail if the proposal was resolved between the checks above and
        // this write, which is reported as gone.
        return if (dao.applyTipUpdateProposal(proposalId, proposal.tipEntryId, proposal.proposedCents, at)) {
            TipUpdateApplyOutcome.APPLIED
        } else {
            TipUpdateApplyOutcome.GONE
        }
    }

    /** Mark a proposal declined; true if a row was updated. */
    suspend fun declineTipUpdate(proposalId: Long, at: Long = System.currentTimeMillis()): Boolean =
        dao.resolveTipUpdateProposal(proposalId, "declined", at) > 0

    /** Live proposals for review, as the DAO selects and orders them. */
    fun liveTipUpdateProposals(): Flow<List<TipUpdateProposalView>> = dao.liveTipUpdateProposals()

    /** Live proposal count. */
    fun liveTipUpdateProposalCount(): Flow<Int> = dao.liveTipUpdateProposalCount()

    /**
     * Merge a store-location observation into the location data. Returns an outcome naming
     * what happened — no usable store name, no address, a first recording, or a merge.
     */
    suspend fun recordStoreLocation(
        storeName: String,
        address: String,
        observedAt: Long,
        latitude: Double? = null,
        longitude: Double? = null,
    ): StoreLocationOutcome {
        val identity = StoreLocation.identityOf(storeName, address)
            ?: return if (StoreName.key(storeName).isBlank()) {
                StoreLocationOutcome.NO_STORE
            } else {
                StoreLocationOutcome.NOT_AN_ADDRESS
            }
        val (nameKey, addressKey) = identity
        // Coordinates count only as a pair; a lone latitude or longitude leaves the source null.
        val hasCoordinates = latitude != null && longitude != null
        val existing = dao.storeLocation(nameKey, addressKey)
        return if (existing == null) {
            dao.insertStoreLocation(
                StoreLocation(
                    nameKey = nameKey,
                    addressKey = addressKey,
                    storeName = StoreName.normalize(storeName),
                    address = address.trim(),
                    latitude = latitude,
                    longitude = longitude,
                    coordinatesSource = if (hasCoordinates) "observed" else null,
                    firstSeenAt = observedAt,
                    updatedAt = observedAt,
                    observationCount = 1,
                ),
            )
            StoreLocationOutcome.RECORDED
        } else {
            // Merging is left to the stored row, which receives the raw name and address rather
            // than the keys.
            dao.updateStoreLocation(existing.mergedWith(storeName, address, observedAt, latitude, longitude))
            StoreLocationOutcome.UPDATED
        }
    }

    /** All locations recorded for a store. */
    suspend fun storeLocationsFor(storeName: String): List<StoreLocation> =
        dao.storeLocationsFor(StoreName.key(storeName))

    /** Live store-location data. */
    fun locatedStores(): Flow<List<StoreLocation>> = dao.locatedStores()

}
