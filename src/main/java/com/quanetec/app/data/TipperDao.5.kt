package com.quanetec.app.data

import androidx.room.Dao

/**
 * Room generates the implementation; snapshotAll is the one default method with a body, built only
 * from the DAO's own list queries so backup needs no other source.
 */
@Dao
interface TipperDao {
    // ---- Backup / snapshot ------

    /** A read of every table for backup, gathered into one BackupData. Runs in one
     *  transaction so the pieces agree with each other. */
    @androidx.room.Transaction
    suspend fun snapshotAll(): BackupData = BackupData(
        addresses = allAddresses(),
        tipEntries = allEntries(),
        pendingCaptures = allPending(),
        offerCaptures = allOffers(),
        zoneSamples = allZoneSamples(),
        waitSamples = allWaitSamples(),
        zoneVertices = allZoneVertices(),
        zones = allZones(),
        engagedSegments = allEngagedSegments(),
        reimbursements = allReimbursements(),
        waitPositions = allWaitPositions(),
        offerTipReadings = allOfferTipReadings(),
        offerTipCandidates = allOfferTipCandidates(),
        dashSessions = allDashSessions(),
        tipUpdateProposals = allTipUpdateProposals(),
        storeLocations = allStoreLocations(),
        seenOffers = allSeenOffers(),
        waitGaps = allWaitGaps(),
        weekPayLines = allWeekPayLines(),
        weekSummaryRows = allWeekSummaryRows(),
    )

}
