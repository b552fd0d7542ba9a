package com.quanetec.app.data

import android.content.Context
import com.quanetec.app.capture.OfferParse
import kotlinx.coroutines.flow.Flow

class TipperRepository(@Suppress("PropertyName") internal val dao: TipperDao) {

    /** Thrown when the current data couldn't be saved before it would have been replaced. */
    class NotSavedFirst : IllegalStateException("couldn't save a copy of Tipper's current data first. Nothing changed.")

    suspend fun deliveryCount() = dao.entryCount()

    /** Snapshot all captured data as a JSON string. */
    suspend fun exportJson(context: Context): String =
        BackupCodec.toJson(exportData(context))

    suspend fun exportData(context: Context): BackupData =
        dao.snapshotAll().copy(settings = AppSettings.capture(context))

    suspend fun clearAllData(context: Context): Boolean =
        BackupSafety.asOneUnit {
            /**
             * The save must come before the clear so a failed save leaves the data untouched.
             */
            saveBeforeReplace(context)

            dao.clearCapturedData()

            /**
             * Runs only after the captured data has been cleared.
             */
            AutoBackup.settleDemo(context)
        }

    // Only a forced save or a loaded demo gets a copy written before the data is replaced.
    private suspend fun saveBeforeReplace(context: Context, force: Boolean = false) {
        // A copy is written only when forced or while demo data is live; otherwise the data is
        // replaced without a copy.
        if (!force && !AutoBackup.isDemoLoaded(context)) {
            AutoBackup.hasFolder(context)
            return
        }
        val data = exportData(context)
        // Throwing here stops the surrounding unit before any clear or replace runs, so the live
        // data stays as it was.
        if (!AutoBackup.saveBeforeReplace(context, BackupCodec.toJson(data), data, force)) {
            throw NotSavedFirst()
        }
    }

    /**
     * Validate and restore a JSON snapshot, REPLACING all current data. Returns the restore summary,
     * or null if the JSON isn't a valid Tipper backup (nothing is changed in that case).
     */
    suspend fun importJson(
        context: Context,
        json: String,
        restoringKeptCopy: Boolean = false,
    ): RestoreSummary? = BackupSafety.asOneUnit {
        // A legacy backup is re-encoded and parsed again so it passes the same validation as a
        // current backup; if neither format parses, null is returned before anything is saved or
        // replaced.
        val parsed = BackupCodec.fromJson(json)
            ?: LegacyBackupCodec.fromJson(json)?.let { legacy -> BackupCodec.fromJson(BackupCodec.toJson(legacy)) }
            ?: return@asOneUnit null
        // A kept copy is itself the saved data, so no new copy is written before it replaces the
        // live data.
        if (!restoringKeptCopy) saveBeforeReplace(context)
        restoreFrom(context, parsed)
    }

    /** Drop orphaned rows from a validated backup, then replace all current data with it. */
    private suspend fun restoreFrom(context: Context, parsed: BackupData): RestoreSummary {
        // Orphaned rows are removed before the replace so every stored row has its parent; the
        // dropped and quarantined counts go into the summary.
        val (data, droppedOrphans, quarantined) = BackupSafety.dropOrphans(parsed)

        dao.replaceAll(
            addresses = data.addresses,
            entries = data.entries,
            pendings = data.pendings,
            offers = data.offers,
            zoneSamples = data.zoneSamples,
            waitSamples = data.waitSamples,
            vertices = data.vertices,
            zones = data.zones,
            engaged = data.engagedSegments,
            reimbursements = data.reimbursements,
            waitPositions = data.waitPositions,
            offerTipReadings = data.offerTipReadings,
            offerTipCandidates = data.offerTipCandidates,
            dashSessions = data.dashSessions,
            tipUpdateProposals = data.tipUpdateProposals,
            storeLocations = data.storeLocations,
            seenOffers = data.seenOffers,
            waitGaps = data.waitGaps,
            weekPayLines = data.weekPayLines,
            weekSummaryRows = data.weekSummaryRows,
        )
        return RestoreSummary(
            entries = data.entries.size,
            settingsRestored = AppSettings.apply(context, data.settings),
            droppedOrphans = droppedOrphans,
            quarantined = quarantined,
            )
    }

    /**
     * Load the sample data (replacing current data). Snapshots the REAL data first so it can be
     * restored later via restoreRealData.
     */
    internal suspend fun loadDemoData(context: Context): BackupSafety.DemoLoad =
        BackupSafety.asOneUnit {
            // The real data is saved with force so the demo load always has a copy to return to.
            saveBeforeReplace(context, force = true)

            // The claim is opened after the real data is saved and before the sample data goes in.
            val lane = AutoBackup.openClaim(context)

            // restoringKeptCopy is true because the real data was already saved above, so the
            // import writes no second copy.
            importJson(context, SampleData.json(), restoringKeptCopy = true)

            // With no open claim, the load is reported as Unsaved.
            lane?.let { AutoBackup.claimIfOpen(context, it) } ?: BackupSafety.Claim.Unsaved
        }

    fun hasRealDataSnapshot(context: Context): Boolean = AutoBackup.beforeDemoBackup(context) != null

    /** True while a data change holds the live database. */
    val dataChangeInFlight: Flow<Boolean> get() = BackupSafety.DATA_CHANGES.inFlight

    /** Whether the live database is an unsaved demo. */
    fun isDemoLoaded(context: Context): Boolean = AutoBackup.isDemoLoaded(context)

    /** Put the saved REAL data back. Null if no snapshot exists. */
    suspend fun restoreRealData(context: Context): RestoreSummary? =
        BackupSafety.asOneUnit {
            val real = AutoBackup.beforeDemoBackup(context) ?: return@asOneUnit null

            // The snapshot's settings are swapped for the current ones, so putting the real data
            // back keeps today's settings.
            restoreFrom(context, real.copy(settings = AppSettings.capture(context)))
        }

    /**
     * Record what the app just read in a captured offer. If the same offer was already captured in the
     * last ten minutes, only its rider fields are filled in.
     */
    suspend fun recordOffer(
        offer: OfferParse,
        latitude: Double? = null,
        longitude: Double? = null,
        speedMps: Double? = null,
        deliverByAt: Long? = null,
        deliverByText: String? = null,
        totalWillBeHigher: Boolean? = null,
        pickupStoreCount: Int? = null,
    ) {
        val now = System.currentTimeMillis()

        // 600_000 ms is the ten-minute window; a match needs the same store, pay and miles on
        // "doordash".
        val alreadyCaptured = dao.matchingOffersSince(
            offer.storeName, offer.payCents, offer.miles, now - 600_000L, "doordash",
        )
        if (alreadyCaptured > 0) {
            // Rider fields are written only when at least one was read; otherwise a repeat capture
            // changes nothing.
            if (deliverByAt != null || deliverByText != null || totalWillBeHigher != null || pickupStoreCount != null) {
                dao.fillOfferRiders(
                    offer.storeName, offer.payCents, offer.miles, now - 600_000L, "doordash",
                    deliverByAt, deliverByText, totalWillBeHigher, pickupStoreCount,
                )
            }
            return
        }
        dao.insertOffer(
            OfferCapture(
                capturedAt = now,
                dedupeKey = "fp|${offer.fingerprint}|$now",
                isPlatinum = offer.platinum,
                payCents = offer.payCents,
                miles = offer.miles,
                storeName = offer.storeName,
                latitude = latitude,
                longitude = longitude,
                speedMps = speedMps,
                deliverByAt = deliverByAt,
                deliverByText = deliverByText,
                totalWillBeHigher = totalWillBeHigher,
                pickupStoreCount = pickupStoreCount,
            ),
        )
    }

    /** Remember one pay line for a week. */
    suspend fun recordWeekPayLine(
        weekStartIso: String,
        label: String,
        cents: Int?,
        lineOrder: Int? = null,
        kind: String? = null,
        seenAt: Long = System.currentTimeMillis(),
    ) {
        dao.recordWeekPayLine(WeekPayLine(weekStartIso = weekStartIso, label = label, cents = cents, lineOrder = lineOrder, kind = kind, seenAt = seenAt))
    }

    /** Remember one Weekly Summary row for a week. */
    suspend fun recordWeekSummaryRow(
        weekStartIso: String,
        name: String,
        valueText: String,
        seenAt: Long = System.currentTimeMillis(),
    ) {
        dao.recordWeekSummaryRow(WeekSummaryRow(weekStartIso = weekStartIso, name = name, valueText = valueText, seenAt = seenAt))
    }

    /** Stored weekly pay lines for one week. */
    fun weekPayLines(weekStartIso: String): Flow<List<WeekPayLine>> = dao.weekPayLines(weekStartIso)

    /** Stored Weekly Summary rows for one week. */
    fun weekSummaryRows(weekStartIso: String): Flow<List<WeekSummaryRow>> = dao.weekSummaryRows(weekStartIso)

}
