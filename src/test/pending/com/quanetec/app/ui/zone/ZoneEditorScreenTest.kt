package com.quanetec.app.ui.zone

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.quanetec.app.UiTree
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.map.MapScreensTest.Companion.show
import com.quanetec.app.ui.map.MapScreensTest.Companion.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class ZoneEditorScreenTest {
    private fun mapIn(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapIn(g.getChildAt(it)) } }

    @Test
    fun drawnZoneIsSavedWithItsVerticesAndActive() {
        ServiceLocator.init(RuntimeEnvironment.getApplication())
        val repo = ServiceLocator.repository
        val a = show { ZoneEditorScreen(onBack = {}) }
        UiTree.click(a, "New zone")
        UiTree.type(a, "Zone name", "Home")
        UiTree.click(a, "Create")
        UiTree.waitFor(a, "Home")
        // Three taps on the map outline a triangle.
        val map = mapIn(a.window.decorView)!!
        for ((x, y) in listOf(50f to 50f, 150f to 60f, 100f to 150f)) {
            val tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().first().onSingleTapConfirmed(tap, map)
            UiTree.idle()
        }
        UiTree.click(a, "Save")
        val zone = runBlocking { repo.zones().first() }.single { it.name == "Home" }
        until { runBlocking { repo.verticesForZone(zone.id).first() }.size == 3 }
        assertEquals(zone.id, runBlocking { repo.activeZone().first() }?.id)
    }
}
