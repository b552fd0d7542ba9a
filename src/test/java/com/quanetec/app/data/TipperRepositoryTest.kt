package com.quanetec.app.data

import android.app.Application
import androidx.room.Room
import com.quanetec.app.capture.DeliveryCapture
import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.OfferPay
import com.quanetec.app.capture.StoreTip
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TipperRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(ctx, TipperDatabase::class.java).allowMainThreadQueries().build()
    private val repo = TipperRepository(db.tipperDao(), ctx)

    @After fun close() = db.close()

    private suspend fun captureOne() =
        repo.recordCapture(DeliveryCapture("Ann Lee", "12 Oak St", "Apt 3", "Taco Place"))

    @Test
    fun capturedDeliveryIsPendingAndCompletionTipIsSavedOntoIt() = runBlocking {
        captureOne()
        captureOne() // the same drop-off screen read twice stays one capture
        val pending = repo.pendingCaptures().first().single()
        assertEquals("12 Oak St, Apt 3", pending.displayAddress)
        assertEquals(PendingCapture.STATUS_AWAITING_TIP, pending.status)

        val hint = ReturnPay.Hint(false, null, null, null, null)
        repo.decidePaySheet(listOf(StoreTip("Taco Place", 450)), OfferPay(0, 0), hint)
        val tipped = repo.pendingCaptures().first().single()
        assertEquals(450, tipped.tipCents)
        assertEquals(PendingCapture.STATUS_READY, tipped.status)
    }

    @Test
    fun earningsTipIsMatchedToTheAwaitingCapture() = runBlocking {
        captureOne()
        val line = EarningsOffer("Taco Place", totalCents = 1150, basePayCents = 600, peakPayCents = 100, customerTipCents = 450)
        assertEquals(1, repo.matchTips(listOf(line)))
        val row = repo.pendingCaptures().first().single()
        assertEquals(450, row.tipCents)
        assertEquals(600, row.baseCents)
        assertEquals(PendingCapture.STATUS_READY, row.status)
    }

    @Test
    fun manualDeliveryShowsInTheAddressStats() = runBlocking {
        val id = repo.logDelivery("12 Oak St", null, null, true, 500, "gate code", 1_000L)
        assertEquals(id, repo.logDelivery(" 12 oak st ", null, null, false, 300, null, 2_000L))
        val stats = repo.addressWithStats(id).first()!!
        assertEquals(2, stats.deliveries)
        assertEquals(1, stats.tippedCount)
        assertEquals(500, stats.totalTipCents)
        assertEquals(2, repo.entries(id).first().size)
    }

    @Test
    fun exportThenImportRestoresTheSameRows() = runBlocking {
        repo.logDelivery("12 Oak St", 40.0, -75.0, true, 500, null, 1_000L, storeName = "Taco Place")
        repo.logDelivery("9 Elm Ave", null, null, null, null, "no answer", 2_000L)
        val json = repo.exportJson(ctx)
        val before = repo.exportData(ctx)

        repo.logDelivery("1 New Rd", null, null, true, 100, null, 3_000L)
        val summary = repo.importJson(ctx, json)!!

        assertEquals(2, summary.entries)
        val after = repo.exportData(ctx)
        assertEquals(before.addresses, after.addresses)
        assertEquals(before.entries, after.entries)
    }

    @Test
    fun fileThatIsNoBackupChangesNothing() = runBlocking {
        repo.logDelivery("12 Oak St", null, null, true, 500, null, 1_000L)
        assertNull(repo.importJson(ctx, "{\"app\":\"something else\"}"))
        assertEquals(1, repo.deliveryCount())
    }
}
