package com.quanetec.app.ui.zone

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.map.MapScreensTest.Companion.mapIn
import com.quanetec.app.ui.map.MapScreensTest.Companion.tapMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class ZoneEditorScreenTest {
    @Test
    fun drawnZoneIsSavedWithItsVerticesAndActive() {
        ServiceLocator.init(RuntimeEnvironment.getApplication())
        val repo = ServiceLocator.repository
        val vm = ZoneEditorViewModel()
        val a = showScreen { ZoneEditorScreen(onBack = {}, viewModel = vm) }
        UiTree.click(a, "New zone")
        UiTree.type(a, "Zone name", "Home")
        UiTree.click(a, "Create")
        UiTree.waitFor(a, "Home")
        // The new zone's stored (empty) outline loads once it is selected and replaces the points
        // drawn so far: wait for it before drawing.
        awaitUi("the new zone") { vm.selected.value.first != null }
        UiTree.idle(100)
        // Three taps on the map outline a triangle.
        val map = mapIn(a)
        for ((x, y) in listOf(50f to 50f, 150f to 60f, 100f to 150f)) tapMap(map, x, y)
        awaitUi("three corners") { map.overlays.filterIsInstance<Marker>().size == 3 }
        UiTree.click(a, "Save")
        val zone = runBlocking { repo.zones().first() }.single { it.name == "Home" }
        awaitUi("the saved outline") { runBlocking { repo.verticesForZone(zone.id).first() }.size == 3 }
        assertEquals(zone.id, runBlocking { repo.activeZone().first() }?.id)
    }
}
