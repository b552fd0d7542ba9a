/*
 * Defines a Room data-access interface and the shared SQL strings for the app's local SQLite store
 * of addresses, deliveries, pending captures, offers, waits, zones, dash sessions, reimbursements,
 * week pay lines and tip update proposals. Most members are single statements that Room generates.
 * Reads that return Flow re-emit whenever their tables change, and suspend members run once. A few
 * default methods marked @Transaction combine those statements into atomic steps: applying a tip
 * proposal, turning a pending capture into an entry, merging offer tip readings, upserting
 * reimbursements, seen offers and week lines, and wiping, snapshotting or replacing the store.
 * snapshotAll and replaceAll must cover the same tables so that a backup restores completely.
 */
package com.quanetec.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Holds the shared per-address aggregate prefix, to which callers append a WHERE and GROUP BY
 * a.id. The trailing line break separates the appended clause from the join. The LEFT JOIN keeps
 * addresses that have no entries, with COUNT(t.id) = 0, and COALESCE turns their null SUMs into 0.
 * COUNT(column) skips nulls, so the known* counts leave out unknown values. For example, entries
 * (tipped 1, 300), (tipped 0, 0) and (null, null) give deliveries 3, tippedCount 1, totalTipCents
 * 300, knownTipCount 2 and knownTippedCount 2. lastStore is the store name on the address's newest
 * entry.
 */
const val ADDRESS_STATS_SELECT = """
        SELECT a.id AS id,
               a.displayAddress AS displayAddress,
               a.normalizedAddress AS normalizedAddress,
               a.note AS note,
               a.tags AS tags,
               COUNT(t.id) AS deliveries,
               COALESCE(SUM(CASE WHEN t.tipped THEN 1 ELSE 0 END), 0) AS tippedCount,
               COALESCE(SUM(t.tipAmountCents), 0) AS totalTipCents,
               COUNT(t.tipAmountCents) AS knownTipCount,
               COUNT(t.tipped) AS knownTippedCount,
               MAX(t.timestamp) AS lastDelivery,
               (SELECT t2.storeName FROM tip_entries t2 WHERE t2.addressId = a.id
                    ORDER BY t2.timestamp DESC LIMIT 1) AS lastStore,
               a.warnOnOffer AS warnOnOffer
        FROM addresses a
        LEFT JOIN tip_entries t ON t.addressId = a.id
"""

/** Largest tip for one platform between two timestamps. */
const val BEST_TIP_BETWEEN_SQL = """
        SELECT MAX(tipAmountCents) FROM tip_entries
        WHERE timestamp >= :since AND timestamp < :before
          AND platform = :platform
"""

/** Wait events and exposure seconds per weekday and hour since a timestamp. */
const val FORECAST_WAIT_EXPOSURE_SQL = """
        SELECT CAST(strftime('%w', COALESCE(endedAt, capturedAt) / 1000, 'unixepoch', 'localtime') AS INTEGER) AS dow,
               CAST(strftime('%H', COALESCE(endedAt, capturedAt) / 1000, 'unixepoch', 'localtime') AS INTEGER) AS hour,
               SUM(CASE WHEN endedWhileWaiting = 0 AND COALESCE(endedBy, 'doordash') <> 'uber' THEN 1 ELSE 0 END) AS events,
               SUM(waitSeconds) AS exposureSec
        FROM wait_samples
        WHERE capturedAt >= :since
        GROUP BY dow, hour
"""

/** Data access for the app's local store. */
@Dao
interface TipperDao {
    /**
     * Picks the lowest-id row flagged active, so the result is stable even if several zones carry
     * active = 1. It emits null while no zone is active.
     */
    @Query("SELECT * FROM zones WHERE active = 1 ORDER BY id ASC LIMIT 1")
    fun activeZone(): Flow<Zone?>

    /**
     * Uses the same selection as activeZone, as a one-shot read of the id only.
     */
    @Query("SELECT id FROM zones WHERE active = 1 ORDER BY id ASC LIMIT 1")
    suspend fun activeZoneId(): Long?

    @Query(
        """
            SELECT zone_vertices.* FROM zone_vertices
            JOIN zones ON zones.id = zone_vertices.zoneId
            WHERE zones.active = 1
            ORDER BY zone_vertices.ordinal ASC
        """,
    )
    /**
     * Returns the vertices of every zone with active = 1, ordered by ordinal alone. It yields a
     * single polygon only while exactly one zone is active, which is kept by calling
     * clearActiveZones before markActiveZone.
     */
    fun activeZoneVertices(): Flow<List<ZoneVertex>>

    /**
     * The inner join limits matches to addresses that have at least one entry. The caller supplies
     * any wildcard inside prefix, because nothing is appended here. AVG ignores null amounts, and
     * tipped = 0 leaves out unknown tip states. The ordering picks the address with the most
     * no-tip deliveries and breaks ties by order count.
     */
    @Query(
        """
            SELECT a.displayAddress AS displayAddress,
                   COUNT(t.id) AS orders,
                   COALESCE(AVG(t.tipAmountCents), 0) AS avgTipCents,
                   SUM(CASE WHEN t.tipped = 0 THEN 1 ELSE 0 END) AS noTipCount
            FROM addresses a
            JOIN tip_entries t ON t.addressId = a.id
            WHERE a.normalizedAddress LIKE :prefix
            GROUP BY a.id
            ORDER BY noTipCount DESC, orders DESC
            LIMIT 1
        """,
    )
    /**
     * Returns null when no address with deliveries matches the pattern.
     */
    suspend fun addressStatsByPrefix(prefix: String): NoTipperStat?

    @Query(
        """
            SELECT a.id AS addressId,
                   a.displayAddress AS displayAddress,
                   COUNT(t.id) AS orders,
                   COALESCE(AVG(t.tipAmountCents), 0) AS avgTipCents,
                   COALESCE(SUM(CASE WHEN t.tipped = 0 THEN 1 ELSE 0 END), 0) AS noTipCount,
                   a.warnOnOffer AS warnOnOffer,
                   a.note AS note,
                   a.tags AS tags
            FROM addresses a
            LEFT JOIN tip_entries t ON t.addressId = a.id
            WHERE a.normalizedAddress LIKE :prefix
            GROUP BY a.id
            ORDER BY a.warnOnOffer DESC, noTipCount DESC, orders DESC
            LIMIT 1
        """,
    )
    /**
     * The LEFT JOIN lets addresses with no deliveries match, and COALESCE keeps their noTipCount
     * at 0. Sorting on warnOnOffer first means a flagged address with 0 orders outranks an
     * unflagged one with 5 no-tip deliveries.
     */
    suspend fun addressWarningByPrefix(prefix: String): AddressWarning?

    @Query(ADDRESS_STATS_SELECT + "WHERE a.id = :addressId GROUP BY a.id")
    fun addressWithStats(addressId: Long): Flow<AddressWithStats?>

    /**
     * Selects addresses that lack either coordinate, so a row with only a latitude is still
     * returned.
     */
    @Query("SELECT * FROM addresses WHERE latitude IS NULL OR longitude IS NULL")
    suspend fun addressesMissingCoords(): List<Address>

    /**
     * The query is spliced between % signs in SQL, so it matches anywhere in displayAddress, and
     * any % or _ inside it also acts as a wildcard. SQLite sorts NULL lowest, so addresses with no
     * delivery (null lastDelivery) come last under DESC, and a.id DESC breaks ties.
     */
    @Query(
        ADDRESS_STATS_SELECT +
            "WHERE a.displayAddress LIKE '%' || :query || '%' GROUP BY a.id ORDER BY lastDelivery DESC, a.id DESC",
    )
    fun addressesWithStats(query: String): Flow<List<AddressWithStats>>

    /**
     * This and the other all* suspend reads below return whole tables unordered. snapshotAll
     * gathers them into one backup value.
     */
    @Query("SELECT * FROM addresses")
    suspend fun allAddresses(): List<Address>

    @Query("SELECT * FROM dash_sessions")
    suspend fun allDashSessions(): List<DashSession>

    @Query(
        """
            SELECT a.displayAddress AS displayAddress, t.tipAmountCents AS tipAmountCents, t.tipped AS tipped,
                   t.timestamp AS timestamp, t.baseCents AS baseCents, t.peakCents AS peakCents,
                   t.miles AS miles, t.offerGroupId AS offerGroupId
            FROM tip_entries t JOIN addresses a ON a.id = t.addressId
            WHERE t.platform = :platform
            ORDER BY t.timestamp ASC
        """,
    )
    /**
     * Uses the same SQL as deliveriesWithArea, as a one-shot read. The inner join drops entries
     * whose address row is missing.
     */
    suspend fun allDeliveriesWithArea(platform: String): List<AreaDelivery>

    @Query("SELECT * FROM engaged_segments")
    suspend fun allEngagedSegments(): List<EngagedSegment>

    @Query("SELECT * FROM tip_entries")
    suspend fun allEntries(): List<TipEntry>

    @Query("SELECT * FROM offer_tip_candidates")
    suspend fun allOfferTipCandidates(): List<OfferTipCandidate>

    @Query("SELECT * FROM offer_tip_readings")
    suspend fun allOfferTipReadings(): List<OfferTipReading>

    @Query("SELECT * FROM offer_captures")
    suspend fun allOffers(): List<OfferCapture>

    @Query("SELECT * FROM pending_captures")
    suspend fun allPending(): List<PendingCapture>

    @Query("SELECT * FROM reimbursements")
    suspend fun allReimbursements(): List<Reimbursement>

    /**
     * date is a TEXT column, so the sort is lexical and matches calendar order only for a
     * zero-padded year-first format.
     */
    @Query("SELECT * FROM reimbursements ORDER BY date DESC")
    fun allReimbursementsFlow(): Flow<List<Reimbursement>>

    @Query("SELECT * FROM seen_offers")
    suspend fun allSeenOffers(): List<SeenOffer>

    @Query("SELECT * FROM store_locations")
    suspend fun allStoreLocations(): List<StoreLocation>

    @Query("SELECT * FROM tip_update_proposals")
    suspend fun allTipUpdateProposals(): List<TipUpdateProposal>

    @Query("SELECT * FROM wait_gaps")
    suspend fun allWaitGaps(): List<WaitGap>

    @Query("SELECT * FROM wait_positions")
    suspend fun allWaitPositions(): List<WaitPosition>

    @Query("SELECT * FROM wait_samples")
    suspend fun allWaitSamples(): List<WaitSample>

    @Query("SELECT * FROM week_pay_lines")
    suspend fun allWeekPayLines(): List<WeekPayLine>

    @Query("SELECT * FROM week_summary_rows")
    suspend fun allWeekSummaryRows(): List<WeekSummaryRow>

    @Query("SELECT * FROM zone_samples")
    suspend fun allZoneSamples(): List<ZoneSample>

    @Query("SELECT * FROM zone_vertices")
    suspend fun allZoneVertices(): List<ZoneVertex>

    @Query("SELECT * FROM zones")
    suspend fun allZones(): List<Zone>

    /**
     * Returns a Boolean, so callers learn whether the proposal was applied rather than how many
     * rows changed.
     *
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
        // The UPDATE matches only status 'offered'. A proposal that is already confirmed, declined
        // or superseded, or an unknown id, returns 0, so a second apply does nothing.
        val updated = resolveTipUpdateProposal(id, "confirmed", at)
        // Returning here, before any entry write, leaves the tip entry unchanged whenever the
        // proposal could not be claimed.
        if (updated == 0) return false
        // Going through TipRecord keeps the flag and amount consistent: 450 gives (true, 450),
        // while 0 or a negative value gives (false, 0).
        val record = TipRecord.fromEnteredAmount(cents)
        // The entry id comes from the caller, not from the proposal row. The row count of this
        // update is not checked, so the Boolean reflects only the proposal update.
        updateEntryTip(tipEntryId, record.amountCents, record.tipped)
        return true
    }

    /**
     * Passing null for pendingId clears the link. While any candidate in a group carries a link,
     * recordOfferTipReading leaves that group's candidates untouched.
     */
    @Query("UPDATE offer_tip_candidates SET assignedPendingId = :pendingId WHERE id = :candidateId")
    suspend fun assignOfferTipCandidate(candidateId: Long, pendingId: Long?)

    /**
     * Runs BEST_TIP_BETWEEN_SQL over the half-open window since <= timestamp < before. MAX skips
     * null amounts and yields null when nothing matches, hence the nullable element.
     */
    @Query(BEST_TIP_BETWEEN_SQL)
    fun bestTipBetween(since: Long, before: Long, platform: String): Flow<Int?>

    /**
     * Deactivates every zone. Pairing it with markActiveZone keeps a single active zone, which
     * activeZoneVertices depends on.
     */
    @Query("UPDATE zones SET active = 0")
    suspend fun clearActiveZones()

    @Query("DELETE FROM addresses")
    suspend fun clearAddresses()

    /**
     * Removes candidates for all groups, unlike clearOfferTipCandidates, which is scoped to one
     * offerGroupId.
     */
    @Query("DELETE FROM offer_tip_candidates")
    suspend fun clearAllOfferTipCandidates()

    /**
     * Wipe every captured row: entries, addresses, pending captures, offers, zone and
     * wait samples, engaged segments, reimbursements, tip readings, dash sessions,
     * store locations, seen offers and the week pay and summary rows.
     */
    @Transaction
    suspend fun clearCapturedData() {
        // Entries are cleared before addresses, so no entry row is left pointing at a deleted
        // address partway through. Zones, zone vertices, tip update proposals, offer tip
        // candidates, wait positions and wait gaps have no clear call in this list. The
        // transaction makes the whole wipe all-or-nothing.
        clearEntries()
        clearAddresses()
        clearPendings()
        clearOffers()
        clearZoneSamples()
        clearWaitSamples()
        clearEngagedSegments()
        clearReimbursements()
        clearOfferTipReadings()
        clearDashSessions()
        clearStoreLocations()
        clearSeenOffers()
        clearWeekPayLines()
        clearWeekSummaryRows()
    }

    /**
     * The clear* deletes below each empty one table with no filter. clearCapturedData and
     * replaceAll compose them.
     */
    @Query("DELETE FROM dash_sessions")
    suspend fun clearDashSessions()

    @Query("DELETE FROM engaged_segments")
    suspend fun clearEngagedSegments()

    @Query("DELETE FROM tip_entries")
    suspend fun clearEntries()

    @Query("DELETE FROM offer_tip_candidates WHERE offerGroupId = :offerGroupId")
    suspend fun clearOfferTipCandidates(offerGroupId: Long)

    @Query("DELETE FROM offer_tip_readings")
    suspend fun clearOfferTipReadings()

    @Query("DELETE FROM offer_captures")
    suspend fun clearOffers()

    @Query("DELETE FROM pending_captures")
    suspend fun clearPendings()

    @Query("DELETE FROM reimbursements")
    suspend fun clearReimbursements()

    @Query("DELETE FROM seen_offers")
    suspend fun clearSeenOffers()

    @Query("DELETE FROM store_locations")
    suspend fun clearStoreLocations()

    @Query("DELETE FROM tip_update_proposals")
    suspend fun clearTipUpdateProposals()

    @Query("DELETE FROM wait_gaps")
    suspend fun clearWaitGaps()

    @Query("DELETE FROM wait_positions")
    suspend fun clearWaitPositions()

    @Query("DELETE FROM wait_samples")
    suspend fun clearWaitSamples()

    @Query("DELETE FROM week_pay_lines")
    suspend fun clearWeekPayLines()

    @Query("DELETE FROM week_summary_rows")
    suspend fun clearWeekSummaryRows()

    @Query("DELETE FROM zone_samples")
    suspend fun clearZoneSamples()

    @Query("DELETE FROM zone_vertices")
    suspend fun clearZoneVertices()

    @Query("DELETE FROM zones")
    suspend fun clearZones()

    /**
     * The endReason IS NULL guard makes closing idempotent: a second call returns 0 and keeps the
     * first reason.
     */
    @Query("UPDATE dash_sessions SET endReason = :reason WHERE id = :id AND endReason IS NULL")
    suspend fun closeDashSession(id: Long, reason: String): Int

    @Query(
        """
            UPDATE dash_sessions SET endReason = :reason, endedAt = :endedAt, lastSeenAt = :lastSeenAt,
                idleMiles = :idleMiles, deliveryMiles = :deliveryMiles, pausedMiles = :pausedMiles
            WHERE id = :id AND endReason IS NULL
        """,
    )
    /**
     * Uses the same open-session guard as closeDashSession but also writes the final times and the
     * three mileage buckets in the same statement. It returns 0 if the session was already closed
     * or does not exist.
     */
    suspend fun closeDashSessionWithValues(
        id: Long,
        reason: String,
        endedAt: Long,
        lastSeenAt: Long,
        idleMiles: Double,
        deliveryMiles: Double,
        pausedMiles: Double
    ): Int

    /**
     * Overwrites any earlier confirmation time. unconfirmReimbursement is the reverse.
     */
    @Query("UPDATE reimbursements SET confirmedAt = :at WHERE id = :id")
    suspend fun confirmReimbursement(id: Long, at: Long)

    @Query(
        """
            SELECT COALESCE(SUM(amountCents), 0) FROM reimbursements
            WHERE confirmedAt IS NOT NULL AND date >= :fromDate AND date <= :toDate
        """,
    )
    /**
     * Both date bounds are inclusive string comparisons, and only confirmed rows count. COALESCE
     * gives 0 when no row qualifies, so the Flow element is never null.
     */
    fun confirmedReimbursementCents(fromDate: String, toDate: String): Flow<Int>

    /**
     * Buckets sessions by how they started and ended. Every SUM is wrapped in COALESCE because SUM
     * over zero rows is NULL. An open session has a NULL endReason, so its CASE tests are never
     * true and it counts only toward openDashes.
     */
    @Query(
        """
            SELECT COALESCE(SUM(CASE WHEN startReason = 'observed' AND endReason = 'detected' THEN 1 ELSE 0 END), 0) AS wholeDashes,
                   COALESCE(SUM(CASE WHEN startReason = 'observed' AND endReason = 'detected' THEN idleMiles ELSE 0 END), 0) AS wholeIdleMiles,
                   COALESCE(SUM(CASE WHEN startReason = 'observed' AND endReason = 'detected' THEN deliveryMiles ELSE 0 END), 0) AS wholeDeliveryMiles,
                   COALESCE(SUM(CASE WHEN startReason = 'observed' AND endReason = 'detected' THEN pausedMiles ELSE 0 END), 0) AS wholePausedMiles,
                   COALESCE(SUM(CASE WHEN endReason IS NOT NULL AND NOT (startReason = 'observed' AND endReason = 'detected') THEN 1 ELSE 0 END), 0) AS salvagedDashes,
                   COALESCE(SUM(CASE WHEN endReason IS NOT NULL AND NOT (startReason = 'observed' AND endReason = 'detected') THEN idleMiles ELSE 0 END), 0) AS salvagedIdleMiles,
                   COALESCE(SUM(CASE WHEN endReason = 'watchdog' OR (endReason = 'detected' AND startReason <> 'observed') THEN 1 ELSE 0 END), 0) AS trustedSalvageDashes,
                   COALESCE(SUM(CASE WHEN endReason = 'watchdog' OR (endReason = 'detected' AND startReason <> 'observed') THEN idleMiles ELSE 0 END), 0) AS trustedSalvageIdleMiles,
                   COALESCE(SUM(CASE WHEN endReason = 'watchdog' THEN 1 ELSE 0 END), 0) AS watchdogDashes,
                   COALESCE(SUM(CASE WHEN endReason = 'abandoned' THEN 1 ELSE 0 END), 0) AS abandonedDashes,
                   COALESCE(SUM(CASE WHEN endReason = 'detected' AND startReason <> 'observed' THEN 1 ELSE 0 END), 0) AS lateStartDashes,
                   COALESCE(SUM(CASE WHEN endReason IS NULL THEN 1 ELSE 0 END), 0) AS openDashes
            FROM dash_sessions
            WHERE startedAt >= :since
        """,
    )
    /**
     * Example: sessions (observed, detected), (observed, watchdog), (another start reason,
     * detected), (observed, abandoned) and (observed, NULL) give wholeDashes 1, salvagedDashes 3,
     * trustedSalvageDashes 2, watchdogDashes 1, abandonedDashes 1, lateStartDashes 1 and
     * openDashes 1. The abandoned session is salvaged but not trusted.
     */
    fun dashMileageSince(since: Long): Flow<DashMileage>

    /**
     * Returns null for an unknown id, whether the session is open or closed.
     */
    @Query("SELECT * FROM dash_sessions WHERE id = :id")
    suspend fun dashSession(id: Long): DashSession?

    @Query("SELECT * FROM dash_sessions WHERE startedAt >= :since ORDER BY startedAt ASC")
    fun dashSessionsSince(since: Long): Flow<List<DashSession>>

    @Query(
        """
            SELECT COUNT(*) FROM tip_update_proposals
            WHERE tipEntryId = :tipEntryId AND proposedCents = :cents AND status IN ('confirmed', 'declined')
        """,
    )
    /**
     * Counts confirmed or declined proposals for this exact entry and amount, which lets a caller
     * tell whether the same figure was already decided. Superseded and offered rows are not
     * counted.
     */
    suspend fun decidedProposalCount(tipEntryId: Long, cents: Int): Int

    /**
     * Deletes only the address row. reassignEntries can move its deliveries elsewhere beforehand.
     */
    @Query("DELETE FROM addresses WHERE id = :id")
    suspend fun deleteAddress(id: Long)

    /**
     * The tip_update_proposals foreign key declares ON DELETE CASCADE on the entry id, so that
     * table's rows for this entry go with it.
     */
    @Query("DELETE FROM tip_entries WHERE id = :id")
    suspend fun deleteEntry(id: Long)

    @Query("DELETE FROM pending_captures WHERE id = :id")
    suspend fun deletePending(id: Long)

    /**
     * Removes one zone's polygon and leaves the zone row itself in place.
     */
    @Query("DELETE FROM zone_vertices WHERE zoneId = :zoneId")
    suspend fun deleteVerticesForZone(zoneId: Long)

    /**
     * Deletes only the zones row. The vertices are a separate table removed by
     * deleteVerticesForZone.
     */
    @Query("DELETE FROM zones WHERE id = :id")
    suspend fun deleteZone(id: Long)

    /**
     * Returns a one-shot count of entries in an offer group. groupSize runs the same query as a
     * Flow.
     */
    @Query("SELECT COUNT(*) FROM tip_entries WHERE offerGroupId = :groupId")
    suspend fun deliveriesInGroup(groupId: Long): Int

    @Query(
        """
            SELECT a.displayAddress AS displayAddress, t.tipAmountCents AS tipAmountCents, t.tipped AS tipped,
                   t.timestamp AS timestamp, t.baseCents AS baseCents, t.peakCents AS peakCents,
                   t.miles AS miles, t.offerGroupId AS offerGroupId
            FROM tip_entries t JOIN addresses a ON a.id = t.addressId
            WHERE t.platform = :platform
            ORDER BY t.timestamp ASC
        """,
    )
    /**
     * Uses the same SQL as allDeliveriesWithArea but re-emits as entries or addresses change,
     * oldest delivery first.
     */
    fun deliveriesWithArea(platform: String): Flow<List<AreaDelivery>>

    /**
     * Selects timestamps only, oldest first, for one platform from since onward.
     */
    @Query("SELECT timestamp FROM tip_entries WHERE timestamp >= :since AND platform = :platform ORDER BY timestamp ASC")
    fun deliveryTimestampsSince(since: Long, platform: String): Flow<List<Long>>

    @Query(
        """
            SELECT * FROM offer_captures WHERE capturedAt >= :since AND speedMps >= :minSpeedMps
                AND platform = :platform ORDER BY capturedAt ASC
        """,
    )
    /**
     * A NULL speedMps never satisfies >=, so offers without speed appear in neither this nor
     * waitingOffersSince. They are read by unknownSpeedOffersSince. For the same threshold, every
     * offer with a known speed falls in exactly one of driving or waiting.
     */
    fun drivingOffersSince(since: Long, minSpeedMps: Double, platform: String): Flow<List<OfferCapture>>

    @Query(
        """
            SELECT * FROM offer_captures WHERE platform = :platform
                AND payCents IS NOT NULL AND miles IS NOT NULL ORDER BY capturedAt ASC
        """,
    )
    /**
     * Keeps only offers that have both pay and miles, so per-mile figures never divide by a
     * missing value.
     */
    fun economicsOffers(platform: String): Flow<List<OfferCapture>>

    /**
     * Returns null when no segment has that id.
     */
    @Query("SELECT * FROM engaged_segments WHERE id = :id")
    suspend fun engagedSegmentById(id: Long): EngagedSegment?

    @Query("SELECT * FROM engaged_segments WHERE startedAt >= :since ORDER BY startedAt ASC")
    fun engagedSince(since: Long): Flow<List<EngagedSegment>>

    /**
     * Lists one address's deliveries, newest first, for its detail view.
     */
    @Query("SELECT * FROM tip_entries WHERE addressId = :addressId ORDER BY timestamp DESC")
    fun entriesForAddress(addressId: Long): Flow<List<TipEntry>>

    /**
     * Lists a stacked group's deliveries in time order.
     */
    @Query("SELECT * FROM tip_entries WHERE offerGroupId = :groupId ORDER BY timestamp ASC")
    suspend fun entriesForGroup(groupId: Long): List<TipEntry>

    /**
     * Returns a one-shot list of one platform's entries from since onward, oldest first.
     */
    @Query("SELECT * FROM tip_entries WHERE timestamp >= :since AND platform = :platform ORDER BY timestamp ASC")
    suspend fun entriesSince(since: Long, platform: String): List<TipEntry>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM tip_entries WHERE id = :id")
    suspend fun entryById(id: Long): TipEntry?

    @Query("SELECT COUNT(*) FROM tip_entries")
    suspend fun entryCount(): Int

    @Query(
        """
            UPDATE dash_sessions SET endedAt = :endedAt, lastSeenAt = :lastSeenAt,
                idleMiles = :idleMiles, deliveryMiles = :deliveryMiles, pausedMiles = :pausedMiles
            WHERE id = :id AND endReason IS NULL
        """,
    )
    /**
     * Updates a live session's running totals repeatedly. Once the session is closed it returns 0,
     * so a late tick cannot rewrite a finished session.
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
     * Matches offers with IS, so NULL store, pay or miles match NULL arguments, which = would not.
     * Each COALESCE keeps the stored value when its argument is null, so this call can add or
     * change rider fields but never clear them. For example, a stored deliverByText stays when
     * null is passed.
     */
    @Query(
        """
            UPDATE offer_captures SET deliverByAt = COALESCE(:deliverByAt, deliverByAt),
                deliverByText = COALESCE(:deliverByText, deliverByText),
                totalWillBeHigher = COALESCE(:totalWillBeHigher, totalWillBeHigher),
                pickupStoreCount = COALESCE(:pickupStoreCount, pickupStoreCount)
            WHERE storeName IS :store AND payCents IS :pay AND miles IS :miles
                AND capturedAt >= :since AND platform = :platform
        """,
    )
    /**
     * Returns how many matching offers since since were updated. Every match is updated, not just
     * the newest one.
     */
    suspend fun fillOfferRiders(
        store: String?,
        pay: Int?,
        miles: Double?,
        since: Long,
        platform: String,
        deliverByAt: Long?,
        deliverByText: String?,
        totalWillBeHigher: Boolean?,
        pickupStoreCount: Int?
    ): Int

    @Query(
        """
            SELECT * FROM pending_captures WHERE status = 'awaiting_tip' AND capturedAt >= :since
                AND platform = :platform ORDER BY capturedAt DESC, id DESC
        """,
    )
    /**
     * Returns the newest first, and id DESC orders captures that share a capturedAt.
     */
    suspend fun findAllAwaiting(since: Long, platform: String): List<PendingCapture>

    /**
     * Matches the normalized form exactly, with no wildcard. LIMIT 1 returns a single row even if
     * several share it.
     */
    @Query("SELECT * FROM addresses WHERE normalizedAddress = :normalized LIMIT 1")
    suspend fun findByNormalized(normalized: String): Address?

    @Query(
        """
            SELECT * FROM pending_captures WHERE displayAddress LIKE :addressPrefix || '%'
                AND capturedAt >= :since AND platform = :platform ORDER BY capturedAt DESC
        """,
    )
    /**
     * The % is appended in SQL, unlike addressStatsByPrefix where the caller supplies it. A % or _
     * inside addressPrefix still acts as a wildcard.
     */
    suspend fun findRecentCapturesByAddress(
        addressPrefix: String,
        since: Long,
        platform: String
    ): List<PendingCapture>

    /**
     * Returns the lowest id regardless of the active flag, or null when no zone exists.
     */
    @Query("SELECT id FROM zones ORDER BY id ASC LIMIT 1")
    suspend fun firstZoneId(): Long?

    @Query(
        """
            SELECT t.timestamp AS ts, t.baseCents AS baseCents, t.peakCents AS peakCents,
                   t.tipAmountCents AS tipCents, a.displayAddress AS addr,
                   CAST(strftime('%w', t.timestamp / 1000, 'unixepoch', 'localtime') AS INTEGER) AS dow
            FROM tip_entries t JOIN addresses a ON a.id = t.addressId
            WHERE t.timestamp >= :since AND t.platform = :platform
            ORDER BY t.timestamp ASC
        """,
    )
    /**
     * strftime('%w') gives 0 for Sunday through 6 for Saturday in device local time. The
     * millisecond timestamp is integer-divided by 1000 first, so a delivery at 18:45 local on a
     * Sunday gets dow 0.
     */
    fun forecastDeliveries(since: Long, platform: String): Flow<List<ForecastDelivery>>

    /**
     * Buckets each wait by its end time when set, otherwise by its capture time, though the since
     * filter uses capturedAt. events counts only waits that did not end while waiting and whose
     * endedBy is not the excluded platform value, with a NULL endedBy treated as the default
     * platform. exposureSec sums every wait in the bucket.
     */
    @Query(FORECAST_WAIT_EXPOSURE_SQL)
    fun forecastWaitExposure(since: Long): Flow<List<ForecastWaitExposure>>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM addresses WHERE id = :id")
    suspend fun getAddress(id: Long): Address?

    @Query("SELECT * FROM pending_captures WHERE id = :id")
    suspend fun getPending(id: Long): PendingCapture?

    @Query("SELECT COUNT(*) FROM tip_entries WHERE offerGroupId = :groupId")
    fun groupSize(groupId: Long): Flow<Int>

    @Query(
        """
            UPDATE wait_samples SET waitSeconds = :seconds, capturedAt = :capturedAt,
                endedAt = COALESCE(:endedAt, endedAt) WHERE id = :id
        """,
    )
    /**
     * capturedAt moves forward with each growth, so mostRecentWaitSample and waitSamplesSince see
     * the latest reading. endedAt is written only when non-null, so it is never cleared here.
     */
    suspend fun growWaitSample(id: Long, seconds: Int, capturedAt: Long, endedAt: Long?)

    /**
     * With IGNORE, a constraint conflict skips the row and Room returns -1 instead of a new id.
     * Callers then have to look the existing row up.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAddressIgnore(address: Address): Long

    @Insert
    suspend fun insertAddresses(items: List<Address>)

    /**
     * Returns the new session's row id for the later extend and close calls.
     */
    @Insert
    suspend fun insertDashSession(row: DashSession): Long

    @Insert
    suspend fun insertDashSessions(items: List<DashSession>)

    @Insert
    suspend fun insertEngagedSegment(segment: EngagedSegment): Long

    @Insert
    suspend fun insertEngagedSegments(items: List<EngagedSegment>)

    @Insert
    suspend fun insertEntries(items: List<TipEntry>)

    @Insert
    suspend fun insertEntry(entry: TipEntry): Long

    /**
     * Ties a new entry to a pending capture by id. The Boolean result tells the caller whether
     * that happened.
     *
     * Move a pending capture into the entries as a complete one, then remove it from
     * pending. One transaction so it can't half-happen. False when no pending capture
     * with that id exists, in which case nothing is inserted.
     */
    @Transaction
    suspend fun insertEntryForPending(pendingId: Long, entry: TipEntry): Boolean {
        // Returning before the insert means an unknown pending id never leaves a stray entry
        // behind.
        if (getPending(pendingId) == null) return false
        // The entry's fields come entirely from the caller, and nothing is copied from the pending
        // row. The new id is discarded.
        insertEntry(entry)
        // The delete follows the insert. If the insert throws, the transaction rolls back and the
        // pending capture stays.
        deletePending(pendingId)
        return true
    }

    @Insert
    suspend fun insertOffer(offer: OfferCapture): Long

    @Insert
    suspend fun insertOfferTipCandidates(items: List<OfferTipCandidate>)

    @Insert
    suspend fun insertOfferTipReadings(items: List<OfferTipReading>)

    @Insert
    suspend fun insertOffers(items: List<OfferCapture>)

    @Insert
    suspend fun insertPending(capture: PendingCapture): Long

    @Insert
    suspend fun insertPendings(items: List<PendingCapture>)

    @Insert
    suspend fun insertReimbursement(row: Reimbursement)

    @Insert
    suspend fun insertReimbursements(items: List<Reimbursement>)

    /**
     * seen_offers has a unique index on normalizedAddress, so a repeat address is skipped with -1.
     * recordSeenOffer relies on this.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSeenOfferIgnore(row: SeenOffer): Long

    @Insert
    suspend fun insertSeenOffers(items: List<SeenOffer>)

    @Insert
    suspend fun insertStoreLocation(row: StoreLocation): Long

    @Insert
    suspend fun insertStoreLocations(items: List<StoreLocation>)

    /**
     * The row keeps its default status of offered unless the caller sets another.
     */
    @Insert
    suspend fun insertTipUpdateProposal(row: TipUpdateProposal): Long

    @Insert
    suspend fun insertTipUpdateProposals(items: List<TipUpdateProposal>)

    @Insert
    suspend fun insertVertices(vertices: List<ZoneVertex>)

    @Insert
    suspend fun insertWaitGap(gap: WaitGap): Long

    @Insert
    suspend fun insertWaitGaps(items: List<WaitGap>)

    @Insert
    suspend fun insertWaitPosition(row: WaitPosition)

    @Insert
    suspend fun insertWaitPositions(items: List<WaitPosition>)

    @Insert
    suspend fun insertWaitSample(sample: WaitSample): Long

    @Insert
    suspend fun insertWaitSamples(items: List<WaitSample>)

    @Insert
    suspend fun insertWeekPayLine(row: WeekPayLine)

    @Insert
    suspend fun insertWeekPayLines(items: List<WeekPayLine>)

    @Insert
    suspend fun insertWeekSummaryRow(row: WeekSummaryRow)

    @Insert
    suspend fun insertWeekSummaryRows(items: List<WeekSummaryRow>)

    @Insert
    suspend fun insertZone(zone: Zone): Long

    @Insert
    suspend fun insertZoneSample(sample: ZoneSample): Long

    @Insert
    suspend fun insertZoneSamples(items: List<ZoneSample>)

    @Insert
    suspend fun insertZones(items: List<Zone>)

    /**
     * Breaks start-time ties by the higher id, so the last inserted segment wins.
     */
    @Query("SELECT * FROM engaged_segments ORDER BY startedAt DESC, id DESC LIMIT 1")
    suspend fun latestEngagedSegment(): EngagedSegment?

    @Query("SELECT COUNT(*) FROM tip_update_proposals WHERE status = 'offered'")
    fun liveTipUpdateProposalCount(): Flow<Int>

    @Query(
        """
            SELECT p.id AS id, p.tipEntryId AS tipEntryId, p.proposedCents AS proposedCents,
                   p.recordedCents AS recordedCents, p.source AS source, p.seenAt AS seenAt,
                   t.timestamp AS deliveredAt, t.storeName AS storeName,
                   a.displayAddress AS displayAddress, t.customerName AS customerName
            FROM tip_update_proposals p
            JOIN tip_entries t ON t.id = p.tipEntryId
            LEFT JOIN addresses a ON a.id = t.addressId
            WHERE p.status = 'offered'
            ORDER BY p.seenAt DESC
        """,
    )
    /**
     * The inner join drops proposals whose entry no longer exists. The left join keeps a proposal
     * whose address is missing, with a null displayAddress. Columns are aliased to
     * TipUpdateProposalView's property names so Room can map them.
     */
    fun liveTipUpdateProposals(): Flow<List<TipUpdateProposalView>>

    /**
     * Returns only stores with both coordinates.
     */
    @Query("SELECT * FROM store_locations WHERE latitude IS NOT NULL AND longitude IS NOT NULL")
    fun locatedStores(): Flow<List<StoreLocation>>

    @Query(
        """
            SELECT a.id AS id, a.displayAddress AS displayAddress, a.latitude AS latitude, a.longitude AS longitude,
                   COUNT(t.id) AS deliveries,
                   COALESCE(SUM(CASE WHEN t.tipped THEN 1 ELSE 0 END), 0) AS tippedCount,
                   COALESCE(SUM(t.tipAmountCents), 0) AS totalTipCents,
                   COUNT(t.tipAmountCents) AS knownTipCount,
                   COUNT(t.tipped) AS knownTippedCount
            FROM addresses a
            JOIN tip_entries t ON t.addressId = a.id
            WHERE a.latitude IS NOT NULL AND a.longitude IS NOT NULL AND t.timestamp >= :since
            GROUP BY a.id
        """,
    )
    /**
     * The timestamp filter sits after the join, so an address appears only if it has a delivery
     * since since, and its counts cover only that window. Addresses without both coordinates are
     * left out.
     */
    fun mapPoints(since: Long): Flow<List<MapPoint>>

    /**
     * Sets only this zone's flag and leaves any other active zone active.
     */
    @Query("UPDATE zones SET active = 1 WHERE id = :id")
    suspend fun markActiveZone(id: Long)

    @Query(
        """
            SELECT COUNT(*) FROM offer_captures WHERE storeName IS :store AND payCents IS :pay
                AND miles IS :miles AND capturedAt >= :since AND platform = :platform
        """,
    )
    /**
     * Uses the same IS-based match as fillOfferRiders, so a caller can count the rows that call
     * would touch.
     */
    suspend fun matchingOffersSince(
        store: String?,
        pay: Int?,
        miles: Double?,
        since: Long,
        platform: String
    ): Int

    /**
     * Breaks timestamp ties by the higher id.
     */
    @Query("SELECT * FROM wait_samples ORDER BY capturedAt DESC, id DESC LIMIT 1")
    suspend fun mostRecentWaitSample(): WaitSample?

    @Query("SELECT COUNT(*) FROM offer_captures WHERE platform = :platform")
    fun offerCount(platform: String): Flow<Int>

    /**
     * renderOrder is the candidate's index in the list recordOfferTipReading received, starting at
     * 0.
     */
    @Query("SELECT * FROM offer_tip_candidates WHERE offerGroupId = :offerGroupId ORDER BY renderOrder ASC")
    suspend fun offerTipCandidates(offerGroupId: Long): List<OfferTipCandidate>

    /**
     * Runs the same query as offerTipCandidates, as a Flow for the UI.
     */
    @Query("SELECT * FROM offer_tip_candidates WHERE offerGroupId = :offerGroupId ORDER BY renderOrder ASC")
    fun offerTipCandidatesFlow(offerGroupId: Long): Flow<List<OfferTipCandidate>>

    /**
     * offerGroupId is the table's primary key, so there is at most one reading per group.
     */
    @Query("SELECT * FROM offer_tip_readings WHERE offerGroupId = :offerGroupId")
    suspend fun offerTipReading(offerGroupId: Long): OfferTipReading?

    @Query(
        """
            SELECT COUNT(*) FROM tip_update_proposals
            WHERE tipEntryId = :tipEntryId AND proposedCents = :cents AND status = 'offered'
        """,
    )
    /**
     * Counts still-live proposals for this entry and amount, so the same figure is not offered
     * twice.
     */
    suspend fun offeredProposalCount(tipEntryId: Long, cents: Int): Int

    @Query("SELECT * FROM offer_captures WHERE capturedAt >= :since AND platform = :platform ORDER BY capturedAt ASC")
    fun offersSince(since: Long, platform: String): Flow<List<OfferCapture>>

    /**
     * Returns open sessions oldest first, with id breaking ties on start time.
     */
    @Query("SELECT * FROM dash_sessions WHERE endReason IS NULL ORDER BY startedAt ASC, id ASC")
    suspend fun openDashSessions(): List<DashSession>

    @Query("SELECT * FROM pending_captures ORDER BY capturedAt DESC")
    fun pendingCaptures(): Flow<List<PendingCapture>>

    @Query("SELECT COUNT(*) FROM pending_captures")
    fun pendingCount(): Flow<Int>

    /**
     * Returns a one-shot list of one platform's pending captures, oldest first.
     */
    @Query("SELECT * FROM pending_captures WHERE platform = :platform ORDER BY capturedAt ASC")
    suspend fun pendingFor(platform: String): List<PendingCapture>

    @Query("SELECT COUNT(*) FROM pending_captures WHERE offerGroupId = :groupId")
    suspend fun pendingInGroup(groupId: Long): Int

    /**
     * platinum is stored as 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM offer_captures WHERE platform = :platform AND platinum = 1")
    fun platinumOfferCount(platform: String): Flow<Int>

    /**
     * Returns the wait trail in the order the fixes were observed.
     */
    @Query("SELECT * FROM wait_positions WHERE waitSampleId = :waitSampleId ORDER BY observedAt ASC")
    suspend fun positionsForWaitSample(waitSampleId: Long): List<WaitPosition>

    @Query(
        """
            DELETE FROM seen_offers WHERE seenAt < :olderThan
                OR id NOT IN (SELECT id FROM seen_offers ORDER BY seenAt DESC LIMIT :keep)
        """,
    )
    /**
     * Deletes a row if it is older than the cutoff, or if it falls outside the keep newest rows.
     * With keep 25 and 30 recent rows, the five oldest go, and any row older than the cutoff goes
     * even if it ranks within 25.
     */
    suspend fun pruneSeenOffers(keep: Int, olderThan: Long)

    @Query(
        """
            SELECT COALESCE(SUM(COALESCE(baseCents, 0) + COALESCE(peakCents, 0)), 0) FROM tip_entries
            WHERE timestamp >= :since AND platform = :platform
        """,
    )
    /**
     * A missing base or peak counts as 0, so an entry with base 350 and no peak adds 350. The
     * total is 0 when there are no rows.
     */
    fun qualifyingSince(since: Long, platform: String): Flow<Int>

    /**
     * Counts pending captures whose status is 'ready', across all platforms.
     */
    @Query("SELECT COUNT(*) FROM pending_captures WHERE status = 'ready'")
    fun readyCaptureCount(): Flow<Int>

    /**
     * Moves every entry from one address to another and leaves the source address row in place.
     */
    @Query("UPDATE tip_entries SET addressId = :toAddressId WHERE addressId = :fromAddressId")
    suspend fun reassignEntries(fromAddressId: Long, toAddressId: Long)

    @Query(
        """
            SELECT * FROM offer_captures WHERE capturedAt >= :since AND capturedAt <= :before
                AND platform = :platform AND miles IS NOT NULL ORDER BY capturedAt DESC
        """,
    )
    /**
     * Note that the parameter order (before, since) differs from the SQL order. Both bounds are
     * inclusive, and results are newest first.
     */
    suspend fun recentOffersWithMiles(before: Long, since: Long, platform: String): List<OfferCapture>

    // --- multi-leg tip capture ---

    /**
     * Records one reading per offer group. candidateCents holds the candidate tip amounts in
     * cents, and an empty list is allowed by the type.
     *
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
    @Transaction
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
        // Reads the stored reading, if any, for the depth guard and the per-field merge below.
        val existing = offerTipReading(offerGroupId)
        // Example: with a stored depth of 3, an incoming depth of 2 returns here, leaving both the
        // reading and the candidates unchanged.
        if (existing != null && depth < existing.depth) return // stale/out-of-order: keep the deeper history
        // Past the guard, depth is at least the stored one, so this yields the incoming depth, or
        // the same value when there is no row.
        val newDepth = maxOf(depth, existing?.depth ?: depth)
        // The leg count is a separate high-water mark. A stored 3 with an incoming 2 at equal
        // depth stays 3.
        val newLegCount = maxOf(legCount, existing?.legCount ?: legCount)
        // readAt always takes the new seenAt. For each aggregate, a null argument keeps the stored
        // value: a stored combinedTipCents of 800 with null stays 800, and 900 replaces it. The
        // reading row must exist before candidates are inserted, because candidates reference it
        // by foreign key.
        upsertOfferTipReading(
            OfferTipReading(
                offerGroupId = offerGroupId,
                depth = newDepth,
                legCount = newLegCount,
                combinedTotalCents = combinedTotalCents ?: existing?.combinedTotalCents,
                doorDashPayCents = doorDashPayCents ?: existing?.doorDashPayCents,
                basePayCents = basePayCents ?: existing?.basePayCents,
                combinedTipCents = combinedTipCents ?: existing?.combinedTipCents,
                readAt = seenAt,
            ),
        )
        // An empty list means this reading carried no candidates, and stored ones are left as they
        // are.
        if (candidateCents.isNotEmpty()) {
            val stored = offerTipCandidates(offerGroupId)
            // Once any candidate is linked to a pending capture, the group is frozen, so a
            // delete-and-reinsert cannot drop that link.
            val assigned = stored.any { it.assignedPendingId != null }
            // Example: 3 candidates are stored. An incoming list of 2 is ignored, while a list of
            // 3 or 4 replaces them.
            if (!assigned && (stored.isEmpty() || candidateCents.size >= stored.size)) {
                // Replaces the group's candidates by deleting and reinserting, because candidates
                // have generated ids and no natural key to update on.
                clearOfferTipCandidates(offerGroupId)
                // renderOrder is the 0-based list index, which offerTipCandidates sorts by.
                insertOfferTipCandidates(
                    candidateCents.mapIndexed { stopId, cents ->
                        OfferTipCandidate(
                            offerGroupId = offerGroupId,
                            renderOrder = stopId,
                            amountCents = cents,
                        )
                    },
                )
            }
        }
    }

    // --- historical reimbursement differences ---

    @Transaction
    suspend fun recordReimbursement(
        date: String,
        amountCents: Int,
        seenAt: Long,
    ) {
        // The reimbursements table has a unique index on date, so this returns at most one row.
        val existing = reimbursementForDate(date)
        // A changed amount also resets confirmedAt to null, so the new figure has to be confirmed
        // again, and capturedAt keeps the time of the first sighting.
        when {
            existing == null -> {
                // capturedAt is set only here, on the first sighting of the date.
                insertReimbursement(
                    Reimbursement(
                        date = date,
                        amountCents = amountCents,
                        capturedAt = seenAt,
                    ),
                )
            }
            // An equal amount also leaves confirmedAt alone, so a confirmation survives re-reading
            // the same figure.
            existing.amountCents == amountCents -> {
                // Unchanged amount: keep the existing row and its creation timestamp.
            }
            else -> {
                // A different amount replaces the stored one for that date.
                updateReimbursement(existing.copy(amountCents = amountCents, confirmedAt = null))
            }
        }
    }

    /**
     * Records one screening of an offer: inserts a new row or refreshes the one already seen for the
     * normalized address, then prunes the log, keeping 25 rows with a cutoff 30 days before this
     * sighting.
     */
    @Transaction
    suspend fun recordSeenOffer(row: SeenOffer) {
        // For a new normalized address this inserts the row. For a known one the unique index
        // makes it a no-op, and the refresh below updates the existing row.
        insertSeenOfferIgnore(row)
        refreshSeenOffer(
            normalizedAddress = row.normalizedAddress,
            seenAt = row.seenAt,
            displayAddress = row.displayAddress,
            storeName = row.storeName,
            payCents = row.payCents,
            miles = row.miles,
        )
        // The age cutoff is measured from this row's seenAt, not from the device clock.
        pruneSeenOffers(keep = SeenOffer.MAX_KEPT, olderThan = row.seenAt - SeenOffer.RETENTION_MS)
    }

    // Explicit upsert: find the existing natural-key row, then update or insert it.
    // See [WeekLineUpsert] for the rules; a null result means nothing is written.
    @Transaction
    suspend fun recordWeekPayLine(incoming: WeekPayLine) {
        // Looks up by (weekStartIso, label), the pair covered by the table's unique index, so at
        // most one row exists.
        val existing = weekPayLine(incoming.weekStartIso, incoming.label)
        val row = WeekLineUpsert.payLine(existing, incoming) ?: return
        if (existing == null) insertWeekPayLine(row) else updateWeekPayLine(row)
    }

    /**
     * Follows the same find-then-insert-or-update pattern as recordWeekPayLine, keyed by
     * (weekStartIso, name).
     */
    @Transaction
    suspend fun recordWeekSummaryRow(incoming: WeekSummaryRow) {
        val existing = weekSummaryRow(incoming.weekStartIso, incoming.name)
        val row = WeekLineUpsert.summaryRow(existing, incoming) ?: return
        if (existing == null) insertWeekSummaryRow(row) else updateWeekSummaryRow(row)
    }

    /**
     * Unlike fillOfferRiders, this overwrites every listed column, nulls included.
     * normalizedAddress is unique, so at most one row changes.
     */
    @Query(
        """
            UPDATE seen_offers SET seenAt = :seenAt, displayAddress = :displayAddress, storeName = :storeName,
                payCents = :payCents, miles = :miles WHERE normalizedAddress = :normalizedAddress
        """,
    )
    suspend fun refreshSeenOffer(
        normalizedAddress: String,
        seenAt: Long,
        displayAddress: String,
        storeName: String?,
        payCents: Int?,
        miles: Double?
    )

    /**
     * The unique index on date means at most one row.
     */
    @Query("SELECT * FROM reimbursements WHERE date = :date")
    suspend fun reimbursementForDate(date: String): Reimbursement?

    @Query("UPDATE zones SET name = :name WHERE id = :id")
    suspend fun renameZone(id: Long, name: String)

    /**
     * Takes one list for each stored kind, twenty in all. A new stored kind needs a parameter
     * here, in the matching bulk insert and clear, and in snapshotAll, or it drops out of
     * whole-store replacement.
     *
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
        // Children are cleared before their parents (candidates before readings, positions and
        // gaps before wait samples, proposals before entries, entries before addresses, vertices
        // before zones), so no step leaves a row that points at a deleted parent.
        clearWeekSummaryRows(); clearWeekPayLines(); clearWaitGaps(); clearSeenOffers()
        clearStoreLocations(); clearDashSessions(); clearAllOfferTipCandidates()
        clearOfferTipReadings(); clearWaitPositions(); clearTipUpdateProposals()
        clearEntries(); clearAddresses(); clearPendings(); clearOffers()
        clearZoneSamples(); clearWaitSamples(); clearZoneVertices(); clearZones()
        clearEngagedSegments(); clearReimbursements()
        // Parents are inserted before their children (addresses before entries, wait samples
        // before positions and gaps, readings before candidates, entries before proposals). Rows
        // keep their stored ids, so the foreign keys in the child lists still match.
        insertAddresses(addresses); insertEntries(entries); insertPendings(pendings); insertOffers(offers)
        insertZoneSamples(zoneSamples); insertWaitSamples(waitSamples)
        insertZones(zones); insertVertices(vertices); insertEngagedSegments(engagedSegments)
        insertReimbursements(reimbursements); insertWaitPositions(waitPositions)
        insertOfferTipReadings(offerTipReadings); insertOfferTipCandidates(offerTipCandidates)
        insertDashSessions(dashSessions); insertTipUpdateProposals(tipUpdateProposals)
        insertStoreLocations(storeLocations); insertSeenOffers(seenOffers); insertWaitGaps(waitGaps)
        insertWeekPayLines(weekPayLines); insertWeekSummaryRows(weekSummaryRows)
    }

    /**
     * Changes only rows still 'offered', so the returned count tells a caller whether the proposal
     * was live. status is free text, and any string passed is written.
     */
    @Query("UPDATE tip_update_proposals SET status = :status, resolvedAt = :at WHERE id = :id AND status = 'offered'")
    suspend fun resolveTipUpdateProposal(id: Long, status: String, at: Long): Int

    /**
     * Counts seen offers from since onward.
     */
    @Query("SELECT COUNT(*) FROM seen_offers WHERE seenAt >= :since")
    fun seenOfferCount(since: Long): Flow<Int>

    @Query("SELECT * FROM seen_offers WHERE seenAt >= :since ORDER BY seenAt DESC")
    fun seenOffersSince(since: Long): Flow<List<SeenOffer>>

    @Query(
        """
            UPDATE wait_samples SET zoneEstStartLowMin = :startLow, zoneEstStartHighMin = :startHigh,
                zoneEstLastLowMin = :lastLow, zoneEstLastHighMin = :lastHigh, zoneEstChanges = :changes
            WHERE id = :id
        """,
    )
    /**
     * Writes all five estimate columns together, and null arguments clear them.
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
     * Flags or unflags an address so that addressWarningByPrefix ranks flagged addresses first.
     */
    @Query("UPDATE addresses SET warnOnOffer = :warn WHERE id = :addressId")
    suspend fun setWarnOnOffer(addressId: Long, warn: Boolean)

    // ---- Backup / snapshot ------

    /**
     * Returns everything in one BackupData value. Keep it in step with the parameter list of
     * replaceAll.
     *
     * A read of every table for backup, gathered into one BackupData. Runs in one
     * transaction so the pieces agree with each other.
     */
    @androidx.room.Transaction
    suspend fun snapshotAll(): BackupData = BackupData(
        addresses = allAddresses(),
        entries = allEntries(),
        pendings = allPending(),
        offers = allOffers(),
        zoneSamples = allZoneSamples(),
        waitSamples = allWaitSamples(),
        vertices = allZoneVertices(),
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

    @Query(
        """
            SELECT offerGroupId AS groupId, COUNT(*) AS deliveries FROM tip_entries
            WHERE offerGroupId IS NOT NULL GROUP BY offerGroupId
        """,
    )
    /**
     * Entries without an offerGroupId are excluded. Each group yields one row with its entry
     * count.
     */
    fun stackGroupSizes(): Flow<List<StackGroupSize>>

    /**
     * The (storeKey, addressKey) pair has a unique index, so at most one row matches.
     */
    @Query("SELECT * FROM store_locations WHERE storeKey = :storeKey AND addressKey = :addressKey")
    suspend fun storeLocation(storeKey: String, addressKey: String): StoreLocation?

    @Query("SELECT COUNT(*) FROM store_locations WHERE storeKey = :storeKey")
    suspend fun storeLocationCount(storeKey: String): Int

    /**
     * Returns a store's known locations, most recently seen first.
     */
    @Query("SELECT * FROM store_locations WHERE storeKey = :storeKey ORDER BY lastSeenAt DESC")
    suspend fun storeLocationsFor(storeKey: String): List<StoreLocation>

    /**
     * Selects locations that lack either coordinate.
     */
    @Query("SELECT * FROM store_locations WHERE latitude IS NULL OR longitude IS NULL")
    suspend fun storeLocationsMissingCoords(): List<StoreLocation>

    @Query(
        """
            UPDATE tip_update_proposals SET status = 'superseded', resolvedAt = :at
            WHERE tipEntryId = :tipEntryId AND status = 'offered'
        """,
    )
    /**
     * Retires every live proposal for the entry and returns how many were changed. Confirmed and
     * declined rows are untouched.
     */
    suspend fun supersedeOfferedProposals(tipEntryId: Long, at: Long): Int

    /**
     * hasSplitCombinedTips is the constant 0, so averageTipCents is never suppressed for these
     * totals. Rows (true, 500), (true, null), (false, 0) and (null, null) give deliveries 4,
     * tippedCount 2, totalTipCents 500, bestTipCents 500, knownTippedCount 3 and tipsCountedCount
     * 1, so tipRate is 2/3 and the average is 500.
     */
    @Query(
        """
            SELECT COUNT(*) AS deliveries,
                   COALESCE(SUM(CASE WHEN tipped THEN 1 ELSE 0 END), 0) AS tippedCount,
                   COALESCE(SUM(tipAmountCents), 0) AS totalTipCents,
                   MAX(tipAmountCents) AS bestTipCents,
                   COUNT(tipped) AS knownTippedCount,
                   COALESCE(SUM(CASE WHEN tipped AND tipAmountCents IS NOT NULL THEN 1 ELSE 0 END), 0) AS tipsCountedCount,
                   0 AS hasSplitCombinedTips
            FROM tip_entries
            WHERE timestamp >= :since AND platform = :platform
        """,
    )
    /**
     * bestTipCents is null when no row has an amount. The other columns are COUNTs or COALESCEd
     * sums and so are never null.
     */
    fun tipTotals(since: Long, platform: String): Flow<TipTotals>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM tip_update_proposals WHERE id = :id")
    suspend fun tipUpdateProposal(id: Long): TipUpdateProposal?

    @Query("UPDATE reimbursements SET confirmedAt = NULL WHERE id = :id")
    suspend fun unconfirmReimbursement(id: Long)

    /**
     * Lists reimbursements still awaiting confirmation, latest date first by string order.
     */
    @Query("SELECT * FROM reimbursements WHERE confirmedAt IS NULL ORDER BY date DESC")
    fun unconfirmedReimbursements(): Flow<List<Reimbursement>>

    @Query(
        """
            SELECT * FROM offer_captures WHERE capturedAt >= :since AND speedMps IS NULL
                AND platform = :platform ORDER BY capturedAt ASC
        """,
    )
    /**
     * Covers offers with no recorded speed, which neither drivingOffersSince nor
     * waitingOffersSince returns.
     */
    fun unknownSpeedOffersSince(since: Long, platform: String): Flow<List<OfferCapture>>

    /**
     * Rewrites both address forms together so they stay paired.
     */
    @Query("UPDATE addresses SET displayAddress = :display, normalizedAddress = :normalized WHERE id = :id")
    suspend fun updateAddress(id: Long, display: String, normalized: String)

    /**
     * Sets both coordinates, after which addressesMissingCoords no longer returns the row.
     */
    @Query("UPDATE addresses SET latitude = :lat, longitude = :lng WHERE id = :id")
    suspend fun updateAddressCoords(id: Long, lat: Double, lng: Double)

    /**
     * Null arguments clear the note or tags.
     */
    @Query("UPDATE addresses SET note = :note, tags = :tags WHERE id = :id")
    suspend fun updateAddressMeta(id: Long, note: String?, tags: String?)

    /**
     * Room matches the row by primary key and changes nothing if the id is absent.
     */
    @Update
    suspend fun updateEngagedSegment(segment: EngagedSegment)

    @Query(
        """
            UPDATE tip_entries SET tipAmountCents = :tipCents, tipped = :tipped,
                baseCents = :baseCents, peakCents = :peakCents WHERE id = :id
        """,
    )
    /**
     * Writes all four money columns, with nulls overwriting. Nothing here ties tipped to the
     * amount, so the caller has to keep the pair consistent. Returns the number of rows changed.
     */
    suspend fun updateEntryMoney(
        id: Long,
        tipCents: Int?,
        tipped: Boolean?,
        baseCents: Int?,
        peakCents: Int?
    ): Int

    /**
     * Changes only the pay columns and leaves the tip state as it is.
     */
    @Query("UPDATE tip_entries SET baseCents = :baseCents, peakCents = :peakCents WHERE id = :id")
    suspend fun updateEntryPay(id: Long, baseCents: Int?, peakCents: Int?)

    /**
     * Writes the tip pair as given. applyTipUpdateProposal feeds it a TipRecord so that the flag
     * matches the amount.
     */
    @Query("UPDATE tip_entries SET tipAmountCents = :cents, tipped = :tipped WHERE id = :id")
    suspend fun updateEntryTip(id: Long, cents: Int?, tipped: Boolean?)

    /**
     * Matches by primary key, so an id with no row changes nothing.
     */
    @Update
    suspend fun updatePending(capture: PendingCapture)

    /**
     * Matches by primary key.
     */
    @Update
    suspend fun updateStoreLocation(row: StoreLocation)

    /**
     * Matches by primary key. recordReimbursement passes a copy of the stored row, so the id is
     * preserved.
     */
    @Update
    suspend fun updateReimbursement(row: Reimbursement)

    /**
     * Upsert updates the conflicting row in place (a REPLACE would delete it, and the cascade its
     * candidates). Any field left unset on the new row is lost rather than merged.
     */
    @Upsert
    suspend fun upsertOfferTipReading(row: OfferTipReading)

    /**
     * Matches by primary key, so the row passed in has to carry the stored row's id.
     */
    @Update
    suspend fun updateWeekPayLine(row: WeekPayLine)

    /**
     * Matches by primary key, like updateWeekPayLine.
     */
    @Update
    suspend fun updateWeekSummaryRow(row: WeekSummaryRow)

    /** Lines for one week, by pay order. */
    @Query("SELECT * FROM week_pay_lines WHERE weekStartIso = :weekStartIso ORDER BY lineOrder ASC")
    fun weekPayLines(weekStartIso: String): Flow<List<WeekPayLine>>

    /**
     * LIMIT 1 is redundant with the unique (weekStartIso, label) index, which already allows at
     * most one row.
     */
    @Query("SELECT * FROM week_pay_lines WHERE weekStartIso = :weekStartIso AND label = :label LIMIT 1")
    suspend fun weekPayLine(weekStartIso: String, label: String): WeekPayLine?

    @Query("SELECT * FROM week_summary_rows WHERE weekStartIso = :weekStartIso ORDER BY id ASC")
    fun weekSummaryRows(weekStartIso: String): Flow<List<WeekSummaryRow>>

    /**
     * The unique (weekStartIso, name) index allows at most one row.
     */
    @Query("SELECT * FROM week_summary_rows WHERE weekStartIso = :weekStartIso AND name = :name LIMIT 1")
    suspend fun weekSummaryRow(weekStartIso: String, name: String): WeekSummaryRow?

    @Query("UPDATE store_locations SET latitude = :lat, longitude = :lng, locationSource = :source WHERE id = :id")
    suspend fun updateStoreLocationCoords(id: Long, lat: Double, lng: Double, source: String)

    /**
     * Returns a wait's gaps in start order.
     */
    @Query("SELECT * FROM wait_gaps WHERE waitSampleId = :waitSampleId ORDER BY startAt ASC")
    suspend fun waitGapsForWaitSample(waitSampleId: Long): List<WaitGap>

    /**
     * Lists gaps starting from since onward, oldest first.
     */
    @Query("SELECT * FROM wait_gaps WHERE startAt >= :since ORDER BY startAt ASC")
    fun waitGapsSince(since: Long): Flow<List<WaitGap>>

    /**
     * Lists trail positions from since onward, oldest first.
     */
    @Query("SELECT * FROM wait_positions WHERE observedAt >= :since ORDER BY observedAt ASC")
    fun waitPositionsSince(since: Long): Flow<List<WaitPosition>>

    /**
     * Because growWaitSample moves capturedAt forward, a long wait is included by its latest
     * capture time.
     */
    @Query("SELECT * FROM wait_samples WHERE capturedAt >= :since ORDER BY capturedAt ASC")
    fun waitSamplesSince(since: Long): Flow<List<WaitSample>>

    /** Offers on one platform that came in while moving slower than the given speed. */
    @Query(
        "SELECT * FROM offer_captures WHERE capturedAt >= :since AND speedMps < :minSpeedMps " +
            "AND platform = :platform ORDER BY capturedAt ASC"
    )
    /**
     * Uses the strict < complement of drivingOffersSince's >=. A NULL speed fails both
     * comparisons.
     */
    fun waitingOffersSince(since: Long, minSpeedMps: Double, platform: String): Flow<List<OfferCapture>>

    /** Zone sample counts and mean wait estimates grouped by local hour of day. */
    @Query(
        "SELECT CAST(strftime('%H', capturedAt / 1000, 'unixepoch', 'localtime') AS INTEGER) AS bucket, " +
            "COUNT(*) AS samples, AVG(waitLowMin) AS avgLow, AVG(waitHighMin) AS avgHigh, " +
            "SUM(inHotspot) AS inHotspotCount FROM zone_samples WHERE capturedAt >= :since GROUP BY bucket"
    )
    /**
     * bucket is the local hour, 0 to 23, and only hours that have samples appear. inHotspot is
     * stored as 0 or 1, so SUM gives the count of samples taken in a hotspot.
     */
    fun zoneByHour(since: Long): Flow<List<ZoneBucket>>

    /**
     * Returns a one-shot count of all zones.
     */
    @Query("SELECT COUNT(*) FROM zones")
    suspend fun zoneCount(): Int

    @Query("SELECT * FROM zone_samples WHERE capturedAt >= :since ORDER BY capturedAt ASC")
    fun zoneSamplesSince(since: Long): Flow<List<ZoneSample>>

    /**
     * Lists vertices grouped by zone, each zone in ordinal order.
     */
    @Query("SELECT * FROM zone_vertices ORDER BY zoneId ASC, ordinal ASC")
    fun zoneVertices(): Flow<List<ZoneVertex>>

    /**
     * Returns one zone's polygon in drawing order.
     */
    @Query("SELECT * FROM zone_vertices WHERE zoneId = :zoneId ORDER BY ordinal ASC")
    fun verticesForZone(zoneId: Long): Flow<List<ZoneVertex>>

    /**
     * Lists all zones in id order, so the first is the one firstZoneId returns.
     */
    @Query("SELECT * FROM zones ORDER BY id ASC")
    fun zones(): Flow<List<Zone>>
}
