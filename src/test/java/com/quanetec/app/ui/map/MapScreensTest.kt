package com.quanetec.app.ui.map

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.quanetec.app.UiTree
import com.quanetec.app.data.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val a = show { HeatmapScreen(onBack = {}, viewModel = vm) }
        fun mine() = vm.points.value.orEmpty().map { it.displayAddress }.filter { it == "1 Recent St" || it == "2 Older Ave" }.sorted()
        until { mine().size == 2 }
        UiTree.click(a, "All time")
        UiTree.click(a, "7 days")
        until { mine().size == 1 }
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
        val a = show { OfferSpeedScreen(onBack = {}, viewModel = vm) }
        until { vm.areas.value?.measured?.any { Math.abs(it.latitude - 39.95) < 0.001 } == true }
        val area = vm.areas.value!!.measured.single { Math.abs(it.latitude - 39.95) < 0.001 }
        assertEquals(1, area.events)
        assertEquals(600, area.exposureSeconds)
        UiTree.waitFor(a, "offers came fast")
    }

    companion object {
        fun show(content: @Composable () -> Unit): ComponentActivity {
            val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            a.setContent(content = content)
            UiTree.idle()
            return a
        }

        /** Idles the main looper until [ok] holds (Room answers on its own threads). */
        fun until(ok: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!ok()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
                UiTree.idle(50)
            }
        }
    }
}
