package com.quanetec.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TipperDao {
    /**
     * Update matches on the primary key and silently does nothing when that row is absent.
     */
    @Update
    suspend fun updatePending(capture: PendingCapture)

    @Update
    suspend fun updateStoreLocation(row: StoreLocation)

    @Update
    suspend fun updateReimbursement(row: Reimbursement)

    /**
     * REPLACE deletes the conflicting row and inserts the new one. Any field left unset on the new
     * row is lost rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOfferTipReading(row: OfferTipReading)

    @Update
    suspend fun updateWeekPayLine(row: WeekPayLine)

    @Update
    suspend fun updateWeekSummaryRow(row: WeekSummaryRow)

    /** Lines for one week, by pay order. */
    @Query("SELECT * FROM week_pay_lines WHERE weekStart = :weekStartIso ORDER BY sortOrder ASC")
    fun weekPayLines(weekStartIso: String): Flow<List<WeekPayLine>>

    /**
     * LIMIT 1 returns an arbitrary match when labels repeat within a week, because there is no
     * ORDER BY.
     */
    @Query("SELECT * FROM week_pay_lines WHERE weekStart = :weekStartIso AND label = :label LIMIT 1")
    suspend fun weekPayLine(weekStartIso: String, label: String): WeekPayLine?

    @Query("SELECT * FROM week_summary_rows WHERE weekStart = :weekStartIso ORDER BY sortOrder ASC")
    fun weekSummaryRows(weekStartIso: String): Flow<List<WeekSummaryRow>>

    /**
     * LIMIT 1 returns an arbitrary match when names repeat within a week, because there is no
     * ORDER BY.
     */
    @Query("SELECT * FROM week_summary_rows WHERE weekStart = :weekStartIso AND name = :name LIMIT 1")
    suspend fun weekSummaryRow(weekStartIso: String, name: String): WeekSummaryRow?

    @Query("UPDATE store_locations SET latitude = :lat, longitude = :lng, coordSource = :source WHERE id = :id")
    suspend fun updateStoreLocationCoords(id: Long, lat: Double, lng: Double, source: String)

    @Query("SELECT * FROM wait_gap WHERE waitSampleId = :waitSampleId ORDER BY startedAt ASC")
    suspend fun waitGapsForWaitSample(waitSampleId: Long): List<WaitGap>

    @Query("SELECT * FROM wait_gap WHERE startedAt >= :since ORDER BY startedAt ASC")
    fun waitGapsSince(since: Long): Flow<List<WaitGap>>

    @Query("SELECT * FROM wait_position WHERE timestamp >= :since ORDER BY timestamp ASC")
    fun waitPositionsSince(since: Long): Flow<List<WaitPosition>>

    @Query("SELECT * FROM wait_sample WHERE timestamp >= :since ORDER BY timestamp ASC")
    fun waitSamplesSince(since: Long): Flow<List<WaitSample>>

    /** Offers on one platform that came in while moving slower than the given speed. */
    @Query(
        "SELECT * FROM offer_capture WHERE timestamp >= :since AND speedMps < :minSpeedMps " +
            "AND platform = :platform ORDER BY timestamp ASC"
    )
    /**
     * The speed comparison is strict. With a limit of 2.0, a reading of exactly 2.0 m/s is
     * excluded, and a row whose speedMps is NULL never matches.
     */
    fun waitingOffersSince(since: Long, minSpeedMps: Double, platform: String): Flow<List<OfferCapture>>

    /** Zone sample counts grouped by zone and local hour of day. */
    @Query(
        "SELECT zoneId, CAST(strftime('%H', timestamp / 1000, 'unixepoch', 'localtime') AS INTEGER) AS hour, " +
            "COUNT(*) AS count FROM zone_sample WHERE timestamp >= :since GROUP BY zoneId, hour"
    )
    /**
     * The hour bucket is a 0–23 integer in the device's local time zone, taken from millisecond
     * timestamps divided down to seconds. For example, 1700000000000 ms becomes 1700000000 s, and
     * the bucket is that instant's local hour. A time zone change regroups old samples on the next
     * emission.
     */
    fun zoneByHour(since: Long): Flow<List<ZoneBucket>>

    @Query("SELECT COUNT(*) FROM zone")
    suspend fun zoneCount(): Int

    @Query("SELECT * FROM zone_sample WHERE timestamp >= :since ORDER BY timestamp ASC")
    fun zoneSamplesSince(since: Long): Flow<List<ZoneSample>>

    @Query("SELECT * FROM zone_vertex ORDER BY zoneId ASC, seq ASC")
    fun zoneVertices(): Flow<List<ZoneVertex>>

    @Query("SELECT * FROM zone_vertex WHERE zoneId = :zoneId ORDER BY seq ASC")
    fun verticesForZone(zoneId: Long): Flow<List<ZoneVertex>>

    @Query("SELECT * FROM zone ORDER BY id ASC")
    fun zones(): Flow<List<Zone>>

    /**
     * Move a pending capture into the entries as a complete one, then remove it from
     * pending. One transaction so it can't half-happen. False when no pending capture
     * with that id exists, in which case nothing is inserted.
     */
    @Transaction
    suspend fun insertEntryForPending(pendingId: Long, entry: TipEntry): Boolean {
        // The check runs inside the transaction, so a concurrent delete cannot slip in between it
        // and the insert. That keeps a missing pending row from producing a stray entry.
        if (getPending(pendingId) == null) return false
        insertEntry(entry)
        // The delete comes after the insert, so if the insert throws, the rollback keeps the
        // pending capture.
        deletePending(pendingId)
        return true
    }

    /**
     * Wipe every captured row: entries, addresses, pending captures, offers, zone and
     * wait samples, engaged segments, reimbursements, tip readings, dash sessions,
     * store locations, seen offers and the week pay and summary rows.
     */
    @Transaction
    suspend fun clearCapturedData() {
        // Every clear runs in one transaction, so a failure partway leaves all the tables as they
        // were.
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
}
