package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow

/** Data access for the app's local store. */
interface TipperDao {
    /**
     * Functions that return a Flow keep emitting as the store changes. The suspend ones return a
     * single snapshot.
     */
    fun activeZone(): Flow<Zone?>

    /**
     * Returns null when no zone id is available. firstZoneId has the same nullable shape.
     */
    suspend fun activeZoneId(): Long?

    fun activeZoneVertices(): Flow<List<ZoneVertex>>

    /**
     * The prefix lookups return null when nothing matches the given prefix.
     */
    suspend fun addressStatsByPrefix(prefix: String): NoTipperStat?

    suspend fun addressWarningByPrefix(prefix: String): AddressWarning?

    fun addressWithStats(addressId: Long): Flow<AddressWithStats?>

    suspend fun addressesMissingCoords(): List<Address>

    fun addressesWithStats(query: String): Flow<List<AddressWithStats>>

    suspend fun allAddresses(): List<Address>

    suspend fun allDashSessions(): List<DashSession>

    suspend fun allDeliveriesWithArea(platform: String): List<AreaDelivery>

    suspend fun allEngagedSegments(): List<EngagedSegment>

    suspend fun allEntries(): List<TipEntry>

    suspend fun allOfferTipCandidates(): List<OfferTipCandidate>

    suspend fun allOfferTipReadings(): List<OfferTipReading>

    suspend fun allOffers(): List<OfferCapture>

    suspend fun allPending(): List<PendingCapture>

    suspend fun allReimbursements(): List<Reimbursement>

    fun allReimbursementsFlow(): Flow<List<Reimbursement>>

    suspend fun allSeenOffers(): List<SeenOffer>

    suspend fun allStoreLocations(): List<StoreLocation>

    suspend fun allTipUpdateProposals(): List<TipUpdateProposal>

    suspend fun allWaitGaps(): List<WaitGap>

    suspend fun allWaitPositions(): List<WaitPosition>

    suspend fun allWaitSamples(): List<WaitSample>

    suspend fun allWeekPayLines(): List<WeekPayLine>

    suspend fun allWeekSummaryRows(): List<WeekSummaryRow>

    suspend fun allZoneSamples(): List<ZoneSample>

    suspend fun allZoneVertices(): List<ZoneVertex>

    suspend fun allZones(): List<Zone>

    /**
     * Returns a Boolean, so callers learn whether the proposal was applied rather than how many
     * rows changed.
     */
    suspend fun applyTipUpdateProposal(id: Long, tipEntryId: Long, cents: Int, at: Long): Boolean

    /**
     * A null pendingId is accepted, which leaves the candidate without a pending capture.
     */
    suspend fun assignOfferTipCandidate(candidateId: Long, pendingId: Long?)

    /**
     * Emits a nullable Int, so null stands for no tip in the window.
     */
    fun bestTipBetween(since: Long, before: Long, platform: String): Flow<Int?>

    suspend fun clearActiveZones()

    suspend fun clearAddresses()

    suspend fun clearAllOfferTipCandidates()

    suspend fun clearCapturedData()

    suspend fun clearDashSessions()

    suspend fun clearEngagedSegments()

    suspend fun clearEntries()

    suspend fun clearOfferTipCandidates(offerGroupId: Long)

    suspend fun clearOfferTipReadings()

    suspend fun clearOffers()

    suspend fun clearPendings()

    suspend fun clearReimbursements()

    suspend fun clearSeenOffers()

    suspend fun clearStoreLocations()

    suspend fun clearTipUpdateProposals()

    suspend fun clearWaitGaps()

    suspend fun clearWaitPositions()

    suspend fun clearWaitSamples()

    suspend fun clearWeekPayLines()

    suspend fun clearWeekSummaryRows()

    suspend fun clearZoneSamples()

    suspend fun clearZoneVertices()

    suspend fun clearZones()

    /**
     * Both close calls and extendOpenDashSession return an Int. Callers can check it to see
     * whether the session they named was touched.
     */
    suspend fun closeDashSession(id: Long, reason: String): Int

    suspend fun closeDashSessionWithValues(
        id: Long,
        reason: String,
        endedAt: Long,
        lastSeenAt: Long,
        idleMiles: Double,
        deliveryMiles: Double,
        pausedMiles: Double
    ): Int

    suspend fun confirmReimbursement(id: Long, at: Long)

    /**
     * Dates are passed as Strings, the same form used by recordReimbursement and
     * reimbursementForDate.
     */
    fun confirmedReimbursementCents(fromDate: String, toDate: String): Flow<Int>

    fun dashMileageSince(since: Long): Flow<DashMileage>

    suspend fun dashSession(id: Long): DashSession?

    fun dashSessionsSince(since: Long): Flow<List<DashSession>>

    /**
     * This and offeredProposalCount take the same pair of tip entry id and cents, so both can be
     * asked about one amount.
     */
    suspend fun decidedProposalCount(tipEntryId: Long, cents: Int): Int

    suspend fun deleteAddress(id: Long)

    suspend fun deleteEntry(id: Long)

    suspend fun deletePending(id: Long)

    suspend fun deleteVerticesForZone(zoneId: Long)

    suspend fun deleteZone(id: Long)

    suspend fun deliveriesInGroup(groupId: Long): Int

    fun deliveriesWithArea(platform: String): Flow<List<AreaDelivery>>

    fun deliveryTimestampsSince(since: Long, platform: String): Flow<List<Long>>

    /**
     * minSpeedMps is a speed in metres per second.
     */
    fun drivingOffersSince(since: Long, minSpeedMps: Double, platform: String): Flow<List<OfferCapture>>

    fun economicsOffers(platform: String): Flow<List<OfferCapture>>

    suspend fun engagedSegmentById(id: Long): EngagedSegment?

    fun engagedSince(since: Long): Flow<List<EngagedSegment>>

    fun entriesForAddress(addressId: Long): Flow<List<TipEntry>>

    suspend fun entriesForGroup(groupId: Long): List<TipEntry>

    suspend fun entriesSince(since: Long, platform: String): List<TipEntry>

    suspend fun entryById(id: Long): TipEntry?

    suspend fun entryCount(): Int

    /**
     * Takes the same mileage fields as closeDashSessionWithValues, but no reason. A session
     * extended here can still be closed later.
     */
    suspend fun extendOpenDashSession(
        id: Long,
        endedAt: Long,
        lastSeenAt: Long,
        idleMiles: Double,
        deliveryMiles: Double,
        pausedMiles: Double
    ): Int

    /**
     * Returns an Int count. Most filters are nullable, so a caller can pass only what the offer
     * screen showed.
     */
    suspend fun fillOfferRiders(
        store: String,
        pay: Int?,
        miles: Double?,
        since: Long,
        platform: String,
        deliverByAt: Long?,
        deliverByText: String?,
        totalWillBeHigher: Boolean?,
        pickupStoreCount: Int?
    ): Int

    suspend fun findAllAwaiting(since: Long, platform: String): List<PendingCapture>

    suspend fun findByNormalized(normalized: String): Address?

    suspend fun findRecentCapturesByAddress(
        addressPrefix: String,
        since: Long,
        platform: String
    ): List<PendingCapture>

    suspend fun firstZoneId(): Long?

    fun forecastDeliveries(since: Long, platform: String): Flow<List<ForecastDelivery>>

    fun forecastWaitExposure(since: Long): Flow<List<ForecastWaitExposure>>

    suspend fun getAddress(id: Long): Address?

    suspend fun getPending(id: Long): PendingCapture?

    fun groupSize(groupId: Long): Flow<Int>

    /**
     * endedAt is nullable, so a sample can grow without an end time being set.
     */
    suspend fun growWaitSample(id: Long, seconds: Int, capturedAt: Long, endedAt: Long?)

    /**
     * The Ignore inserts return a Long id, as does insertSeenOfferIgnore.
     */
    suspend fun insertAddressIgnore(address: Address): Long

    suspend fun insertAddresses(items: List<Address>)

    suspend fun insertDashSession(row: DashSession): Long

    suspend fun insertDashSessions(items: List<DashSession>)

    suspend fun insertEngagedSegment(segment: EngagedSegment): Long

    suspend fun insertEngagedSegments(items: List<EngagedSegment>)

    suspend fun insertEntries(items: List<TipEntry>)

    suspend fun insertEntry(entry: TipEntry): Long

    /**
     * Ties a new entry to a pending capture by id. The Boolean result tells the caller whether
     * that happened.
     */
    suspend fun insertEntryForPending(pendingId: Long, entry: TipEntry): Boolean

    suspend fun insertOffer(offer: OfferCapture): Long

    suspend fun insertOfferTipCandidates(items: List<OfferTipCandidate>)

    suspend fun insertOfferTipReadings(items: List<OfferTipReading>)

    suspend fun insertOffers(items: List<OfferCapture>)

    suspend fun insertPending(capture: PendingCapture): Long

    suspend fun insertPendings(items: List<PendingCapture>)

    suspend fun insertReimbursement(row: Reimbursement)

    suspend fun insertReimbursements(items: List<Reimbursement>)

    suspend fun insertSeenOfferIgnore(row: SeenOffer): Long

    suspend fun insertSeenOffers(items: List<SeenOffer>)

    suspend fun insertStoreLocation(row: StoreLocation): Long

    suspend fun insertStoreLocations(items: List<StoreLocation>)

    suspend fun insertTipUpdateProposal(row: TipUpdateProposal): Long

    suspend fun insertTipUpdateProposals(items: List<TipUpdateProposal>)

    suspend fun insertVertices(vertices: List<ZoneVertex>)

    suspend fun insertWaitGap(gap: WaitGap): Long

    suspend fun insertWaitGaps(items: List<WaitGap>)

    suspend fun insertWaitPosition(row: WaitPosition)

    suspend fun insertWaitPositions(items: List<WaitPosition>)

    suspend fun insertWaitSample(sample: WaitSample): Long

    suspend fun insertWaitSamples(items: List<WaitSample>)

    suspend fun insertWeekPayLine(row: WeekPayLine)

    suspend fun insertWeekPayLines(items: List<WeekPayLine>)

    suspend fun insertWeekSummaryRow(row: WeekSummaryRow)

    suspend fun insertWeekSummaryRows(items: List<WeekSummaryRow>)

    suspend fun insertZone(zone: Zone): Long

    suspend fun insertZoneSample(sample: ZoneSample): Long

    suspend fun insertZoneSamples(items: List<ZoneSample>)

    suspend fun insertZones(items: List<Zone>)

    suspend fun latestEngagedSegment(): EngagedSegment?

    fun liveTipUpdateProposalCount(): Flow<Int>

    fun liveTipUpdateProposals(): Flow<List<TipUpdateProposalView>>

    fun locatedStores(): Flow<List<StoreLocation>>

    fun mapPoints(since: Long): Flow<List<MapPoint>>

    suspend fun markActiveZone(id: Long)

    /**
     * Uses the same store, pay, miles, since and platform filters as the first five parameters of
     * fillOfferRiders.
     */
    suspend fun matchingOffersSince(
        store: String,
        pay: Int?,
        miles: Double?,
        since: Long,
        platform: String
    ): Int

    suspend fun mostRecentWaitSample(): WaitSample?

    fun offerCount(platform: String): Flow<Int>

    suspend fun offerTipCandidates(offerGroupId: Long): List<OfferTipCandidate>

    fun offerTipCandidatesFlow(offerGroupId: Long): Flow<List<OfferTipCandidate>>

    suspend fun offerTipReading(offerGroupId: Long): OfferTipReading?

    suspend fun offeredProposalCount(tipEntryId: Long, cents: Int): Int

    fun offersSince(since: Long, platform: String): Flow<List<OfferCapture>>

    suspend fun openDashSessions(): List<DashSession>

    fun pendingCaptures(): Flow<List<PendingCapture>>

    fun pendingCount(): Flow<Int>

    suspend fun pendingFor(platform: String): List<PendingCapture>

    suspend fun pendingInGroup(groupId: Long): Int

    fun platinumOfferCount(platform: String): Flow<Int>

    suspend fun positionsForWaitSample(waitSampleId: Long): List<WaitPosition>

    /**
     * Takes both a count to keep and a time cutoff, so pruning is bounded by both.
     */
    suspend fun pruneSeenOffers(keep: Int, olderThan: Long)

    fun qualifyingSince(since: Long, platform: String): Flow<Int>

    fun readyCaptureCount(): Flow<Int>

    suspend fun reassignEntries(fromAddressId: Long, toAddressId: Long)

    suspend fun recentOffersWithMiles(before: Long, since: Long, platform: String): List<OfferCapture>

    /**
     * Records one reading per offer group. candidateCents holds the candidate tip amounts in
     * cents, and an empty list is allowed by the type.
     */
    suspend fun recordOfferTipReading(
        offerGroupId: Long,
        depth: Int,
        legCount: Int,
        combinedTotalCents: Int?,
        doorDashPayCents: Int?,
        basePayCents: Int?,
        combinedTipCents: Int?,
        candidateCents: List<Int>,
        seenAt: Long
    )

    suspend fun recordReimbursement(date: String, amountCents: Int, seenAt: Long)

    suspend fun recordSeenOffer(row: SeenOffer)

    suspend fun recordWeekPayLine(incoming: WeekPayLine)

    suspend fun recordWeekSummaryRow(incoming: WeekSummaryRow)

    suspend fun refreshSeenOffer(
        normalizedAddress: String,
        seenAt: Long,
        displayAddress: String,
        storeName: String?,
        payCents: Int?,
        miles: Double?
    )

    suspend fun reimbursementForDate(date: String): Reimbursement?

    suspend fun renameZone(id: Long, name: String)

    /**
     * Takes one list for each stored kind, twenty in all. A new stored kind needs a parameter
     * here, in the matching bulk insert and clear, and in snapshotAll, or it drops out of
     * whole-store replacement.
     */
    suspend fun replaceAll(
        addresses: List<Address>,
        entries: List<TipEntry>,
        pendings: List<PendingCapture>,
        offers: List<OfferCapture>,
        zoneSamples: List<ZoneSample>,
        waitSamples: List<WaitSample>,
        vertices: List<ZoneVertex>,
        zones: List<Zone>,
        engagedSegments: List<EngagedSegment>,
        reimbursements: List<Reimbursement>,
        waitPositions: List<WaitPosition>,
        offerTipReadings: List<OfferTipReading>,
        offerTipCandidates: List<OfferTipCandidate>,
        dashSessions: List<DashSession>,
        tipUpdateProposals: List<TipUpdateProposal>,
        storeLocations: List<StoreLocation>,
        seenOffers: List<SeenOffer>,
        waitGaps: List<WaitGap>,
        weekPayLines: List<WeekPayLine>,
        weekSummaryRows: List<WeekSummaryRow>
    )

    /**
     * status is a free String, so callers must pass a value the store recognises. The Int result
     * is a count.
     */
    suspend fun resolveTipUpdateProposal(id: Long, status: String, at: Long): Int

    fun seenOfferCount(since: Long): Flow<Int>

    fun seenOffersSince(since: Long): Flow<List<SeenOffer>>

    /**
     * Every estimate field is nullable, so any of them may be written as absent.
     */
    suspend fun setWaitSampleZoneEstimate(
        id: Long,
        startLow: Int?,
        startHigh: Int?,
        lastLow: Int?,
        lastHigh: Int?,
        changes: Int?
    )

    /**
     * A per-address flag, set by address id.
     */
    suspend fun setWarnOnOffer(addressId: Long, warn: Boolean)

    /**
     * Returns everything in one BackupData value. Keep it in step with the parameter list of
     * replaceAll.
     */
    suspend fun snapshotAll(): BackupData

    fun stackGroupSizes(): Flow<List<StackGroupSize>>

    suspend fun storeLocation(storeKey: String, addressKey: String): StoreLocation?

    suspend fun storeLocationCount(storeKey: String): Int

    suspend fun storeLocationsFor(storeKey: String): List<StoreLocation>

    suspend fun storeLocationsMissingCoords(): List<StoreLocation>

    /**
     * Takes a tip entry id and a time, and returns an Int count of the proposals it acted on.
     */
    suspend fun supersedeOfferedProposals(tipEntryId: Long, at: Long): Int

    fun tipTotals(since: Long, platform: String): Flow<TipTotals>

    suspend fun tipUpdateProposal(id: Long): TipUpdateProposal?

    suspend fun unconfirmReimbursement(id: Long)

    fun unconfirmedReimbursements(): Flow<List<Reimbursement>>

    fun unknownSpeedOffersSince(since: Long, platform: String): Flow<List<OfferCapture>>

    suspend fun updateAddress(id: Long, display: String, normalized: String)

    suspend fun updateAddressCoords(id: Long, lat: Double, lng: Double)

    suspend fun updateAddressMeta(id: Long, note: String, tags: String)

    suspend fun updateEngagedSegment(segment: EngagedSegment)

    /**
     * Every money field is nullable. updateEntryTip and updateEntryPay take the same fields split
     * into two groups.
     */
    suspend fun updateEntryMoney(
        id: Long,
        tipCents: Int?,
        tipped: Boolean?,
        baseCents: Int?,
        peakCents: Int?
    ): Int

    suspend fun updateEntryPay(id: Long, baseCents: Int?, peakCents: Int?)

    suspend fun updateEntryTip(id: Long, cents: Int?, tipped: Boolean?)
}
