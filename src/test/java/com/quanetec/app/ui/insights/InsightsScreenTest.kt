package com.quanetec.app.ui.insights

import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quanetec.app.UiTree
import com.quanetec.app.data.Address
import com.quanetec.app.data.DashSession
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipEntry
import com.quanetec.app.data.TipperDatabase
import com.quanetec.app.data.WaitSample
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen: the list composes only the cards on screen, and the test reads them all.
@Config(application = Application::class, qualifiers = "h8000dp")
class InsightsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = TipperDatabase.getInstance(app).tipperDao()

    @Before
    fun start() {
        ServiceLocator.init(app)
        // Motion off, as the system setting allows: a breathing signal dot never lets the looper idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Composes the screen itself, as the paid gate does once unlocked. */
    private fun screen(onOpen: (String) -> Unit = {}): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { InsightsScreen(onMenu = {}, onOpen = onOpen) }
        }

    @Test
    fun cardsShowFiguresFromTheDatabase() {
        val now = System.currentTimeMillis()
        val week = startOfWeekMs(now)
        runBlocking {
            val oak = dao.insertAddressIgnore(Address(displayAddress = "12 Oak St, Springfield", normalizedAddress = "12 oak st springfield"))
            // Six deliveries in the last hour, each a $3.00 tip on $4.00 base over 2 miles.
            val times = (6 downTo 1).map { now - it * 600_000L }
            times.forEach { t ->
                dao.insertEntry(TipEntry(addressId = oak, timestamp = t, tipped = true, tipAmountCents = 300, miles = 2.0, baseCents = 400))
                dao.insertOffer(OfferCapture(capturedAt = t - 60_000, assignmentId = "a$t", platinum = false, payCents = 700, miles = 2.0))
                dao.insertWaitSample(WaitSample(capturedAt = t - 60_000, waitSeconds = 240))
            }
            dao.insertDashSession(
                DashSession(startedAt = times.first() - 600_000, endedAt = times.last() + 600_000, lastSeenAt = times.last(),
                    deliveryMiles = 12.0, idleMiles = 3.0, endReason = DashSession.END_DETECTED),
            )
            val texts = UiTree.waitFor(screen(), "in tips")
            val total = "$%.2f".format(3.0 * times.count { it >= week })
            assertTrue(texts.toString(), texts.any { it.startsWith("This week: $total in tips") })
            assertTrue(texts.toString(), texts.any { it.startsWith(DOW[dowOf(times.first())] + ": ") })
            assertTrue(texts.toString(), texts.any { it.startsWith("SPRINGFIELD: $3.50/mi") })
            // $ per mile counts the dash's idle miles, Dead miles and Mileage read the dash and the deliveries.
            assertTrue(texts.toString(), "Including dead miles" in texts)
            assertTrue(texts.toString(), texts.any { it.startsWith("3.0 dead miles") })
            assertTrue(texts.toString(), texts.any { it.startsWith("This year: 12.0 mi") })
        }
    }

    @Test
    fun emptyDatabaseCardsAreStillBuildingAndTheLeadOpensWhereToWait() {
        var opened: String? = null
        val activity = screen { opened = it }
        val texts = UiTree.waitFor(activity, STILL_BUILDING)
        assertTrue(texts.toString(), texts.count { it == STILL_BUILDING } >= 5)
        assertTrue(texts.toString(), "Tip totals" in texts)
        UiTree.waitFor(activity, "WHERE  ›")
        UiTree.click(activity, "WHERE  ›")
        assertEquals("where_to_wait", opened)
    }
}
