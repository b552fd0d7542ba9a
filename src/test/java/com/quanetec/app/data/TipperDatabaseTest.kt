package com.quanetec.app.data

import android.app.Application
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TipperDatabaseTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private val instance get() = TipperDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    /** getInstance keeps one database per process; each test starts, and leaves, with no instance and no file. */
    @Before
    @After
    fun forgetInstance() {
        (instance.get(null) as TipperDatabase?)?.close()
        instance.set(null, null)
        ctx.deleteDatabase("tipper.db")
    }

    @Test
    fun daoRowsReadBackAndTheSchemaPassesValidation() = runBlocking {
        val dao = TipperDatabase.getInstance(ctx).tipperDao()
        val id = dao.insertAddressIgnore(Address(displayAddress = "12 Main St", normalizedAddress = "12 main st"))
        assertEquals(-1L, dao.insertAddressIgnore(Address(displayAddress = "12 MAIN ST", normalizedAddress = "12 main st")))
        dao.insertEntry(TipEntry(addressId = id, timestamp = 1_000, tipped = true, tipAmountCents = 500, offerGroupId = 7))
        dao.insertEntry(TipEntry(addressId = id, timestamp = 2_000, tipped = false, tipAmountCents = 0, offerGroupId = 7))
        val stats = dao.addressesWithStats("Main").first().single()
        assertEquals(listOf(2, 1, 500, 2), listOf(stats.deliveries, stats.tippedCount, stats.totalTipCents, stats.knownTipCount))
        assertEquals(2_000L, stats.lastDelivery)
        assertEquals(1, dao.addressStatsByPrefix("12 main%")!!.noTipCount)
        assertEquals(listOf(StackGroupSize(7, 2)), dao.stackGroupSizes().first())
        dao.insertPending(PendingCapture(capturedAt = 10, storeKey = "s", storeLabel = "S", customerName = null, displayAddress = "12 Main St"))
        dao.insertPending(PendingCapture(capturedAt = 20, storeKey = "s", storeLabel = "S", customerName = null, displayAddress = "12 Main St"))
        assertEquals(listOf(20L, 10L), dao.findAllAwaiting(0, "doordash").map { it.capturedAt })
        val dash = dao.insertDashSession(DashSession(startedAt = 5, endedAt = 5, lastSeenAt = 5))
        assertEquals(listOf(1, 0), listOf(dao.closeDashSession(dash, DashSession.END_DETECTED), dao.closeDashSession(dash, "again")))
        assertEquals(1, dao.dashMileageSince(0).first().wholeDashes)

        // Without Room's identity row the next open checks every table against onValidateSchema.
        TipperDatabase.getInstance(ctx).close()
        instance.set(null, null)
        ctx.openOrCreateDatabase("tipper.db", Context.MODE_PRIVATE, null).use { it.execSQL("DROP TABLE room_master_table") }
        assertEquals(2, TipperDatabase.getInstance(ctx).tipperDao().entryCount())
    }

    @Test
    fun aDeeperReadingKeepsAssignedCandidates() = runBlocking {
        val dao = TipperDatabase.getInstance(ctx).tipperDao()
        dao.recordOfferTipReading(9, OfferTipReading.DEPTH_TOTALS, 2, candidateCents = listOf(300, 200), seenAt = 1)
        dao.assignOfferTipCandidate(dao.offerTipCandidates(9).first().id, 42)
        dao.recordOfferTipReading(9, OfferTipReading.DEPTH_SPLIT, 2, candidateCents = listOf(300, 200, 100), seenAt = 2)
        assertEquals(listOf(42L, null), dao.offerTipCandidates(9).map { it.assignedPendingId })
        assertEquals(OfferTipReading.DEPTH_SPLIT, dao.offerTipReading(9)!!.depth)
    }

    @Test
    fun migratingFromVersionOneKeepsAnEntry() = runBlocking {
        ctx.openOrCreateDatabase("tipper.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL(
                "CREATE TABLE `addresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayAddress` TEXT NOT NULL, " +
                    "`normalizedAddress` TEXT NOT NULL, `latitude` REAL, `longitude` REAL)",
            )
            db.execSQL("CREATE UNIQUE INDEX `index_addresses_normalizedAddress` ON `addresses` (`normalizedAddress`)")
            db.execSQL(
                "CREATE TABLE `tip_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `addressId` INTEGER NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, `tipped` INTEGER NOT NULL, `tipAmountCents` INTEGER, `note` TEXT, " +
                    "FOREIGN KEY(`addressId`) REFERENCES `addresses`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            )
            db.execSQL("CREATE INDEX `index_tip_entries_addressId` ON `tip_entries` (`addressId`)")
            db.execSQL("INSERT INTO addresses (id, displayAddress, normalizedAddress) VALUES (1, '12 Main St', '12 main st')")
            db.execSQL("INSERT INTO tip_entries (addressId, timestamp, tipped, tipAmountCents, note) VALUES (1, 1000, 1, 350, 'gate')")
            db.version = 1
        }
        val entry = TipperDatabase.getInstance(ctx).tipperDao().entriesForAddress(1).first().single()
        assertEquals(listOf<Any?>(350, true, "gate", "doordash"), listOf(entry.tipAmountCents, entry.tipped, entry.note, entry.platform))
    }
}
