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
    fun theSchemaPassesValidation() = runBlocking {
        TipperDatabase.getInstance(ctx).tipperDao().entryCount()
        // The first open writes every table from createAllTables; without Room's identity row the next
        // open checks every table against onValidateSchema.
        TipperDatabase.getInstance(ctx).close()
        instance.set(null, null)
        ctx.openOrCreateDatabase("tipper.db", Context.MODE_PRIVATE, null).use { it.execSQL("DROP TABLE room_master_table") }
        assertEquals(0, TipperDatabase.getInstance(ctx).tipperDao().entryCount())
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
