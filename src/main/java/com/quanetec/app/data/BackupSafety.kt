package com.quanetec.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guards for the restore-replaces / demo-load flows. These paths
 * wipe the database, so each check is kept pure and testable.
 */
object BackupSafety {

    const val ADDRESS_NOT_CAPTURED_KEY = "address not captured"

    /**
     * Shared gate for destructive data changes. Callers can watch
     * [OneAtATime.inFlight] to disable their confirm buttons while a write runs.
     */
    val DATA_CHANGES = OneAtATime()

    /** Row counts of every table in the backup, in a fixed order. */
    fun tableCounts(d: BackupData): List<Int> = listOf(
        d.addresses.size, d.entries.size, d.pendings.size, d.offers.size,
        d.zoneSamples.size, d.waitSamples.size, d.vertices.size, d.zones.size,
        d.engagedSegments.size, d.reimbursements.size, d.waitPositions.size,
        d.offerTipReadings.size, d.offerTipCandidates.size, d.dashSessions.size,
        d.tipUpdateProposals.size, d.storeLocations.size, d.seenOffers.size,
        d.waitGaps.size, d.weekPayLines.size, d.weekSummaryRows.size,
    )

    fun hasAnyRows(d: BackupData): Boolean = tableCounts(d).any { it > 0 }

    /**
     * Run a destructive flow as one unit under [gate]. NonCancellable so
     * that, once started, the wipe and re-seed complete even if the caller
     * is cancelled mid-flight.
     */
    suspend fun <T> asOneUnit(
        gate: OneAtATime = DATA_CHANGES,
        block: suspend () -> T,
    ): T = withContext(NonCancellable) { gate.run(block) }

    /** Outcome of [guardedDemoLoad]. */
    enum class DemoLoad { LOADED, SAVE_FAILED, LOAD_FAILED }

    /** Serializes mutations against each other. */
    class OneAtATime {
        private val mutex = Mutex()
        private val busy = kotlinx.coroutines.flow.MutableStateFlow(0)
        /** Counter, not boolean: the busy window surrounds the mutex
         *  acquisition, so waiters count as in flight too. */
        val inFlight: kotlinx.coroutines.flow.Flow<Boolean> =
            busy.map { it > 0 }
        val isBusy: Boolean get() = busy.value > 0
        suspend fun <T> run(block: suspend () -> T): T {
            // Incremented before waiting on the mutex, so a caller queued behind another write
            // already reads as busy.
            busy.update { it + 1 }
            // The return inside withLock exits run directly; finally still decrements busy, so the
            // count is restored on success, exception or cancellation.
            try { mutex.withLock { return block() } }
            finally { busy.update { it - 1 } }
        }
    }

    /** Result of [dropOrphans]. */
    data class Orphans(
        val data: BackupData,
        /** Child rows dropped because their parent is missing. */
        val dropped: Int,
        /** Entries moved onto the "(address not captured)" address. */
        val rehomed: Int = 0,
    )

    /**
     * Re-homes entries whose address is missing onto the
     * "(address not captured)" address (creating it when absent) and drops
     * child rows whose parent row is missing.
     */
    fun dropOrphans(d: BackupData): Orphans {
        val known = d.addresses.mapTo(HashSet()) { it.id }
        val orphans = d.entries.count { it.addressId !in known }

        var addresses = d.addresses
        val entries = if (orphans == 0) d.entries else {
            // An existing placeholder address is reused, so repeated restores do not pile up
            // several "(address not captured)" rows.
            val home = d.addresses.firstOrNull { it.normalizedAddress == ADDRESS_NOT_CAPTURED_KEY }
                ?: Address(
                    id = maxOf(
                        d.addresses.maxOfOrNull { it.id } ?: 0L,
                        d.entries.maxOf { it.addressId },
                    ) + 1,
                    displayAddress = TipperRepository.ADDRESS_NOT_CAPTURED,
                    normalizedAddress = ADDRESS_NOT_CAPTURED_KEY,
                ).also { addresses = d.addresses + it }
            // known holds only the original address ids, so a created placeholder never collides
            // with it and orphaned entries all move to home.id.
            d.entries.map { e ->
                if (e.addressId !in known) e.copy(addressId = home.id) else e
            }
        }

        /**
         * Built from the rehomed entries, which keep every id, so no proposal is lost only because
         * its entry's address was missing.
         */
        val eids = entries.mapTo(HashSet()) { it.id }
        val tipUpdateProposals = d.tipUpdateProposals.filter { it.tipEntryId in eids }
        val sampleIds = d.waitSamples.mapTo(HashSet()) { it.id }
        val waitPositions = d.waitPositions.filter { it.waitSampleId in sampleIds }
        val waitGaps = d.waitGaps.filter { it.waitSampleId in sampleIds }
        /**
         * Candidates are matched by offerGroupId, not by a row id; for example readings for groups
         * 4 and 9 keep only candidates in groups 4 and 9.
         */
        val readingIds = d.offerTipReadings.mapTo(HashSet()) { it.offerGroupId }
        val offerTipCandidates = d.offerTipCandidates.filter { it.offerGroupId in readingIds }

        /**
         * Only child tables that are filtered above are counted; entries are rehomed, never
         * dropped, so they add to rehomed, not to dropped.
         */
        val lost = (d.tipUpdateProposals.size - tipUpdateProposals.size) +
            (d.waitPositions.size - waitPositions.size) +
            (d.waitGaps.size - waitGaps.size) +
            (d.offerTipCandidates.size - offerTipCandidates.size)
        /**
         * Nothing was rehomed or dropped, so the original object is returned unchanged rather than
         * a copy.
         */
        if (lost == 0 && orphans == 0) return Orphans(d, 0)

        return Orphans(
            d.copy(
                addresses = addresses,
                entries = entries,
                waitPositions = waitPositions,
                offerTipCandidates = offerTipCandidates,
                tipUpdateProposals = tipUpdateProposals,
                waitGaps = waitGaps,
            ),
            lost,
            orphans,
        )
    }

    /**
     * Does the current data look like the bundled demo data? True when it
     * holds the demo's first zone (same id and name) and every demo address.
     */
    fun looksLikeDemo(current: BackupData, demo: DemoData.Bundle): Boolean {
        // With no demo zone there is nothing to match, so current data never counts as demo.
        val zone = demo.zones.firstOrNull() ?: return false
        if (current.zones.none { it.id == zone.id && it.name == zone.name }) return false
        val normalized = current.addresses.mapTo(HashSet()) { it.normalizedAddress }
        // An empty demo address list would make all() true, so it is excluded explicitly.
        return demo.addresses.isNotEmpty() &&
            demo.addresses.all { it.normalizedAddress in normalized }
    }

    /**
     * Loads demo data over [current]: existing rows are first saved through
     * [snapshot]; if that fails nothing is replaced.
     */
    suspend fun guardedDemoLoad(
        current: BackupData,
        snapshot: (BackupData) -> Boolean,
        replace: suspend () -> Unit,
    ): DemoLoad {
        // An empty database skips the snapshot, so a failing snapshot cannot block the very first
        // demo load.
        if (hasAnyRows(current) && !snapshot(current)) return DemoLoad.SAVE_FAILED
        return try {
            replace()
            DemoLoad.LOADED
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not reported as LOAD_FAILED and the caller's
            // cancellation still propagates.
            if (e is CancellationException) throw e
            DemoLoad.LOAD_FAILED
        }
    }
}
