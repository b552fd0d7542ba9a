package com.quanetec.app.capture

import org.robolectric.RuntimeEnvironment
import com.quanetec.app.data.ServiceLocator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The service takes frames as its event handler hands them on; what it sees ends up in the database. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class AccessibilityCaptureTest {
    init { ServiceLocator.init(RuntimeEnvironment.getApplication()) }

    private val service = Robolectric.buildService(AccessibilityCapture::class.java).create().get()
    private val repo = ServiceLocator.repository

    private fun n(id: String?, text: String?) = CapturedNode(id, text)

    private fun offer(store: String, cents: Int, street: String) = listOf(
        n("assignment_id_text", "Offer"), n("text_field", "$%d.%02d".format(cents / 100, cents % 100)),
        n("text_field", "3.2 mi"), n("display_name", "Customer dropoff"), n("display_name", store), n(null, street),
    )

    private fun delivery(store: String, street: String) =
        listOf(n("customer_name", "Ann B"), n("customer_address_line1", street), n("restaurant_name", store))

    private fun sheet(store: String, tip: String) = listOf(
        n(null, "This offer"), n(null, "Customer tips"),
        n("pay_line_item_title", store), n("pay_line_item_value", tip), n(null, "Continue dashing"),
    )

    private fun <T> await(read: suspend () -> T, done: (T) -> Boolean): T = runBlocking {
        withTimeout(5_000) { var v = read(); while (!done(v)) { delay(25); v = read() }; v }
    }

    private suspend fun tipFor(street: String) = repo.pendingCaptures().first().firstOrNull { it.displayAddress.startsWith(street) }

    @Test
    fun offerDeliverySheetAndDayViewAreRecorded() {
        service.onFrame(offer("Taco Place", 850, "12 Oak St"))
        await({ repo.seenOffersSince(0).first() }) { seen -> seen.any { it.displayAddress.startsWith("12 Oak St") } }
        await({ repo.offersSince(0).first() }) { offers -> offers.any { it.storeName == "Taco Place" && it.payCents == 850 } }

        service.onFrame(delivery("Taco Place", "12 Oak St"))
        await({ tipFor("12 Oak St") }) { it != null }

        service.onFrame(sheet("Taco Place", "$4.00"))
        assertEquals(400, await({ tipFor("12 Oak St") }) { it?.tipCents != null }!!.tipCents)

        // A delivery whose sheet went unseen takes its tip and base pay from the earnings day view.
        service.onFrame(delivery("Curry House", "5 Birch Ave"))
        await({ tipFor("5 Birch Ave") }) { it != null }
        service.onFrame(listOf("1 DoorDash Offer", "Curry House", "$12.50", "Base pay", "$8.50", "Customer tips", "$4.00", "Dec 14, 2026").map { n(null, it) })
        assertEquals(400, await({ tipFor("5 Birch Ave") }) { it?.baseCents == 850 }!!.tipCents)
    }

    @Test
    fun dayViewPairsAnUnreadableAmountWithTheTitleAfterIt() {
        service.onFrame(delivery("Pho Spot", "7 Cedar Ct"))
        await({ tipFor("7 Cedar Ct") }) { it != null }
        // Here each amount comes before its title, and the peak pay's amount can't be read.
        service.onFrame(listOf(n("header_pay_line_item_title", "Pho Spot"), n("header_pay_line_item_value", "$12.50"),
            n("pay_line_item_value", "--"), n("pay_line_item_title", "Peak pay"), n("pay_line_item_value", "$8.50"), n("pay_line_item_title", "Base pay"),
            n("pay_line_item_value", "$4.00"), n("pay_line_item_title", "Customer tips")))
        assertEquals(400, await({ tipFor("7 Cedar Ct") }) { it?.baseCents == 850 }!!.tipCents)
    }

    @Test
    fun aHomeDeliveredAfterTheReturnWasAnnouncedIsNotTakenForItsPickup() {
        val leg = listOf(n(ReturnLeg.LEG_ACTION, "Arrived at store"), n(ReturnLeg.LEG_CONTAINER, null), n("user_name", "Taco Place"), n("address_line_1", "1 Store Rd"))
        service.returnLeg.onFrame(leg, 1_000)
        service.returnLeg.onDeliveryCaptured("Pho Spot", "7 Cedar Ct")
        service.returnLeg.onFrame(leg, 2_000)
        val panel = listOf(n(PickupPlaceParser.PANEL_ANCHOR, null), n("restaurant_name", "Pho Spot"), n("restaurant_address", "7 Cedar Ct"), n("customer_address_line1", "20 Far Ave"))
        assertNull(service.returnLeg.onFrame(panel, 3_000).heldBack)
    }

    @Test
    fun unknownFrameChangesNothing() {
        val before = runBlocking { listOf(repo.offersSince(0).first().size, repo.pendingCaptures().first().size, repo.waitSamplesSince(0).first().size) }
        service.onFrame(listOf(n("title", "Ratings"), n(null, "Acceptance rate"), n(null, "98%")))
        Thread.sleep(300)
        assertEquals(before, runBlocking { listOf(repo.offersSince(0).first().size, repo.pendingCaptures().first().size, repo.waitSamplesSince(0).first().size) })
    }

    @Test
    fun repeatedSheetSavesOnce() {
        service.onFrame(delivery("Burger Barn", "40 Elm St"))
        await({ tipFor("40 Elm St") }) { it != null }
        service.onFrame(delivery("Burger Barn", "41 Elm St"))
        await({ tipFor("41 Elm St") }) { it != null }
        service.onFrame(sheet("Burger Barn", "$3.00"))
        service.onFrame(sheet("Burger Barn", "$3.00") + n(null, "This dash so far"))
        await({ listOfNotNull(tipFor("40 Elm St")?.tipCents, tipFor("41 Elm St")?.tipCents) }) { it.isNotEmpty() }
        Thread.sleep(300)
        assertEquals(listOf(300), runBlocking { listOfNotNull(tipFor("40 Elm St")?.tipCents, tipFor("41 Elm St")?.tipCents) })
    }

    @Test
    fun waitSpellClosedByOfferIsStoredWithItsGaps() {
        val t = System.currentTimeMillis()
        service.onFrame(listOf(n(null, "Looking for offers")), t)
        service.onFrame(listOf(n(null, "Dash Paused")), t + 60_000)
        service.onFrame(listOf(n(null, "Looking for offers"), n(null, "Zone offer wait")), t + 90_000)
        service.onFrame(offer("Noodle Bar", 700, "9 Pine Rd"), t + 300_000)
        val sample = await({ repo.waitSamplesSince(0).first() }) { s -> s.any { it.endedAt == t + 300_000 } }.first { it.endedAt == t + 300_000 }
        assertEquals(270, sample.waitSeconds)
        // The gaps are written after the sample, under its id.
        val gaps = await({ repo.waitGapsSince(0).first().filter { it.waitSampleId == sample.id } }) { it.isNotEmpty() }
        assertEquals(listOf(Triple(t + 60_000, t + 90_000, "paused")), gaps.map { Triple(it.startAt, it.endAt, it.kind) })
    }
}
