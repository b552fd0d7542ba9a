package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.ForecastDelivery
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.WaitSample
import java.util.Calendar
import kotlin.math.ln
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric: the rules reach kotlin.random, whose Android probe must not run outside it (it breaks later tests)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InsightRulesTest {
    private val day = 86_400_000L

    private fun segments(n: Int) = (1..n).map { i ->
        val miles = 1.0 + i % 5
        EngagedSegment(startedAt = i * 3_600_000L, endedAt = i * 3_600_000L + ((5 + 3 * miles) * 60_000).toLong(), miles = miles)
    }

    private fun offersAndDeliveries(n: Int): Pair<List<OfferCapture>, List<AreaDelivery>> {
        val offers = (0 until n).map { i ->
            OfferCapture(id = i + 1L, capturedAt = (i % 7) * day + i * 600_000L, assignmentId = "a$i", platinum = false,
                payCents = 400 + 90 * (i % 9), miles = 1.0 + i % 6)
        }
        val deliveries = offers.map {
            AreaDelivery("1 Main St, Town", it.payCents!! - 300, true, it.capturedAt + 60_000, baseCents = 300, offerGroupId = it.capturedAt)
        }
        return offers to deliveries
    }

    @Test
    fun offerJudgmentAbstainsWithWhatIsShortThenComparesRules() {
        val (offers, deliveries) = offersAndDeliveries(30)
        val waits = (0 until 30).map { WaitSample(id = it + 1L, capturedAt = it * day / 5, waitSeconds = 300) }

        val fewTrips = judgeOffers(offers, deliveries, segments(10), waits)
        assertEquals(JudgeGate.TRACKED_DELIVERIES, fewTrips.gate)
        assertEquals(JUDGE_MIN_SEGMENTS - 10, fewTrips.gateShort)
        assertNotNull(fewTrips.abstention)

        val noWaiting = judgeOffers(offers, deliveries, segments(20), emptyList())
        assertEquals(JudgeGate.TRACKED_WAITING, noWaiting.gate)
        assertNotNull(noWaiting.minutes)
        assertTrue(noWaiting.policies.isEmpty())

        val full = judgeOffers(offers, deliveries, segments(20), waits)
        assertNull(full.abstention)
        assertEquals(1 + PRE_DECLARED_QUANTILES.size, full.policies.size)
        assertTrue(full.canSpeak)
        // The baseline takes every priced offer; each threshold keeps fewer.
        assertEquals(30, full.policies[0].kept)
        assertTrue(full.policies.drop(1).all { it.kept < 30 })
    }

    /** Weibull(k) waits at evenly spaced quantiles (ten-minute scale), in a shuffled order. */
    private fun weibullWaits(k: Double, n: Int) = (1..n).map { i ->
        val u = (i - 0.5) / n
        WaitSample(id = i.toLong(), capturedAt = ((i * 7919L) % n) * 3_600_000L, waitSeconds = (60 * (-ln(1 - u)).pow(1 / k) * 10).toInt().coerceAtLeast(1))
    }

    @Test
    fun waitShapeFitFindsRisingHazardOnlyPastTheFloor() {
        val fit = fitShape(spellsOf(weibullWaits(2.0, 200), emptyList()))!!
        assertEquals(2.0, fit.kHat, 0.25)
        assertEquals(WaitLean.SOONER, fit.lean)

        val thin = waitShape(weibullWaits(2.0, WAIT_SHAPE_MIN_EVENTS - 1))
        assertEquals(WaitShapeState.THIN, thin.state)
        assertEquals(WAIT_SHAPE_MIN_EVENTS - 1, thin.events)

        val read = waitShape(weibullWaits(2.0, 200))
        assertEquals(WaitShapeState.WAIT_IT_OUT, read.state)
        assertTrue(read.speaks)

        // A falling hazard (k = 0.5) has a long tail: its mean wait is twice its scale, 20 minutes at ten.
        assertEquals(20.0, expectedRemainingMinutes(0.5, 600.0, 0.0), 0.5)
    }

    private fun at(dow: Int, hour: Int, weekBack: Int): Long = Calendar.getInstance().apply {
        set(2026, Calendar.DECEMBER, 13, hour, 15, 0) // a Sunday
        add(Calendar.DAY_OF_MONTH, dow - weekBack * 7)
    }.timeInMillis

    private fun delivery(ts: Long, tip: Int) = ForecastDelivery(ts, 300, null, tip, "1 Main St", dowOf(ts))

    @Test
    fun forecastNamesTheBestHourAheadOnlyWhenTwoShareAnHour() {
        val friday = 5
        val spread = listOf(delivery(at(friday, 12, 1), 500), delivery(at(friday, 15, 2), 500), delivery(at(friday, 18, 3), 900))
        assertEquals(ForecastState.THIN, buildForecast(spread, emptyList(), 2.0, 9, friday, "Friday").state)

        val events = spread + delivery(at(friday, 18, 4), 1100) + delivery(at(friday, 12, 4), 100)
        val ready = buildForecast(events, emptyList(), 2.0, 9, friday, "Friday")
        assertEquals(ForecastState.READY, ready.state)
        assertEquals("6 PM–7 PM", ready.windowLabel)
        assertEquals(2 * 1300, ready.estHourlyCents)

        // Past the best hour nothing better is ahead today.
        assertEquals(ForecastState.FLAT, buildForecast(events, emptyList(), 2.0, 19, friday, "Friday").state)
    }
}
