package com.quanetec.app.data

import androidx.room.Dao
import androidx.room.Transaction

@Dao
interface TipperDao {
    /**
     * Runs every clear and insert below as one Room transaction, so a failure in any step rolls
     * back the whole set and readers never see a half-replaced database.
     */
    @Transaction
    suspend fun replaceAll(
        addresses: List<Address>, entries: List<TipEntry>, pendings: List<PendingCapture>,
        offers: List<OfferCapture>, zoneSamples: List<ZoneSample>, waitSamples: List<WaitSample>,
        vertices: List<ZoneVertex>, zones: List<Zone>, engagedSegments: List<EngagedSegment>,
        reimbursements: List<Reimbursement>, waitPositions: List<WaitPosition>,
        offerTipReadings: List<OfferTipReading>, offerTipCandidates: List<OfferTipCandidate>,
        dashSessions: List<DashSession>, tipUpdateProposals: List<TipUpdateProposal>,
        storeLocations: List<StoreLocation>, seenOffers: List<SeenOffer>, waitGaps: List<WaitGap>,
        weekPayLines: List<WeekPayLine>, weekSummaryRows: List<WeekSummaryRow>,
    ) {
        // All tables are emptied before any rows go in, so rows from before the call never survive
        // alongside the new lists; an empty list leaves its table empty.
        clearWeekSummaryRows(); clearWeekPayLines(); clearWaitGaps(); clearSeenOffers()
        clearStoreLocations(); clearDashSessions(); clearAllOfferTipCandidates()
        clearOfferTipReadings(); clearWaitPositions(); clearTipUpdateProposals()
        clearEntries(); clearAddresses(); clearPendings(); clearOffers()
        clearZoneSamples(); clearWaitSamples(); clearZoneVertices(); clearZones()
        clearEngagedSegments(); clearReimbursements()
        insertAddresses(addresses); insertEntries(entries); insertPendings(pendings); insertOffers(offers)
        insertZoneSamples(zoneSamples); insertWaitSamples(waitSamples)
        // Zones are inserted before their vertices, keeping parent rows present before child rows
        // that may refer to them.
        insertZones(zones); insertVertices(vertices); insertEngagedSegments(engagedSegments)
        insertReimbursements(reimbursements); insertWaitPositions(waitPositions)
        insertOfferTipReadings(offerTipReadings); insertOfferTipCandidates(offerTipCandidates)
        insertDashSessions(dashSessions); insertTipUpdateProposals(tipUpdateProposals)
        insertStoreLocations(storeLocations); insertSeenOffers(seenOffers); insertWaitGaps(waitGaps)
        insertWeekPayLines(weekPayLines); insertWeekSummaryRows(weekSummaryRows)
    }
}
