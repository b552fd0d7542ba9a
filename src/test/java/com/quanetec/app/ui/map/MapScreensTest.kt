package com.quanetec.app.ui.map

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.quanetec.app.UiTree
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MapScreensTest {
    private val repo get() = ServiceLocator.repository
    private val day = 24 * 60 * 60 * 1000L

    @Before fun init() = ServiceLocator.init(RuntimeEnvironment.getApplication())

    @Test
    fun tipMapPointsComeFromDeliveriesAndWindowNarrowsThem() {
        val now = System.currentTimeMillis()
        runBlocking {
            repo.logDelivery("1 Recent St", 40.01, -75.01, true, 500, null, now - 3_600_000L)
            repo.logDelivery("2 Older Ave", 40.02, -75.02, false, 0, null, now - 20 * day)
        }
        val vm = HeatmapViewModel()
        val a = showScreen { HeatmapScreen(onBack = {}, viewModel = vm) }
        fun mine() = vm.points.value.orEmpty().map { it.displayAddress }.filter { it == "1 Recent St" || it == "2 Older Ave" }.sorted()
        awaitUi("both deliveries") { mine().size == 2 }
        UiTree.click(a, "All time")
        UiTree.click(a, "7 days")
        awaitUi("the 7-day window") { mine().size == 1 }
        assertEquals(listOf("1 Recent St"), mine())
    }

    @Test
    fun offerSpeedAreasComeFromWaitSamples() {
        val now = System.currentTimeMillis()
        runBlocking {
            // One ten-minute wait parked at a chosen spot, ended by an offer there.
            val id = repo.recordWaitSample(600, 39.95, -75.16, false, null, null, null, null, null, now, now - 600_000L, "doordash")
            repo.recordWaitPosition(id, 39.95, -75.16, 0f, now - 600_000L, "chosen")
            repo.recordWaitPosition(id, 39.95, -75.16, 0f, now - 300_000L, "chosen")
        }
        val vm = OfferSpeedViewModel()
        val a = showScreen { OfferSpeedScreen(onBack = {}, viewModel = vm) }
        awaitUi("the wait's area") { vm.areas.value?.measured?.any { Math.abs(it.latitude - 39.95) < 0.001 } == true }
        val area = vm.areas.value!!.measured.single { Math.abs(it.latitude - 39.95) < 0.001 }
        assertEquals(1, area.events)
        assertEquals(600, area.exposureSeconds)
        UiTree.waitFor(a, "offers came fast")
    }

    @Test
    fun whereToWaitFitsToAndShowsTheAreasOfWaitSamples() {
        val now = System.currentTimeMillis()
        runBlocking {
            // A wait of its own, away from the other tests' spots (the database lives through the class).
            val id = repo.recordWaitSample(600, 39.80, -75.40, false, null, null, null, null, null, now, now - 600_000L, "doordash")
            repo.recordWaitPosition(id, 39.80, -75.40, 0f, now - 600_000L, "chosen")
            repo.recordWaitPosition(id, 39.80, -75.40, 0f, now - 300_000L, "chosen")
        }
        val vm = WhereToWaitViewModel()
        val a = showScreen { WhereToWaitScreen(onBack = {}, viewModel = vm) }
        awaitUi("the wait's area") { vm.areas.value?.measured?.any { Math.abs(it.latitude - 39.80) < 0.001 } == true }
        // Board and areas read: the legend invites a tap, and a tap opens the nearest area's card.
        UiTree.waitFor(a, "tap anywhere to inspect")
        // No spot or thin place yet: the map opens fitted to the measured areas, not at 0°,0°.
        assertEquals(39.80, mapIn(a).mapCenter.latitude, 0.5)
        tapMap(mapIn(a), 100f, 100f)
        UiTree.waitFor(a, "where you stayed put")
    }

    companion object {
        fun mapIn(a: Activity): MapView {
            fun find(v: View): MapView? =
                v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            return find(a.window.decorView)!!
        }

        /** A confirmed single tap at ([x], [y]) on [map], as osmdroid's gesture detector hands it on. */
        fun tapMap(map: MapView, x: Float, y: Float) {
            val tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().first().onSingleTapConfirmed(tap, map)
            UiTree.idle()
        }
    }
}
