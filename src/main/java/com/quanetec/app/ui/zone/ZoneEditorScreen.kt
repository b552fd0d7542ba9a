package com.quanetec.app.ui.zone

import android.preference.PreferenceManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.data.Zone
import com.quanetec.app.ui.map.MIN_MAP_ZOOM
import com.quanetec.app.ui.map.START_ZOOM
import com.quanetec.app.ui.map.applyTipperLook
import com.quanetec.app.ui.map.fitMapTo
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import androidx.compose.foundation.isSystemInDarkTheme

/**
 * Dash zones: create, rename, delete and activate zones, and draw the selected zone's outline on
 * the map (tap adds a vertex, drag moves one).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZoneEditorScreen(onBack: () -> Unit, viewModel: ZoneEditorViewModel = viewModel()) {
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    val zones = viewModel.zones.collectAsStateWithLifecycle()
    val activeZone = viewModel.activeZone.collectAsStateWithLifecycle()
    val selectedId = viewModel.selectedId.collectAsStateWithLifecycle()
    val selected by viewModel.selected.collectAsStateWithLifecycle()
    val selectedZone = zones.value.firstOrNull { it.id == selectedId.value }

    val points = rememberSaveable(saver = listSaver(PointsFlattener, FlatListToPoints), init = PointsFactory)
    val loadedZone = remember(calculation = LoadedZoneFactory)
    val showCreate = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val showRename = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val showDelete = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }

    val map = remember {
        Configuration.getInstance().also { config ->
            config.load(context, PreferenceManager.getDefaultSharedPreferences(context))
            config.userAgentValue = context.packageName
        }
        MapView(context).also { mv ->
            mv.setTileSource(TileSourceFactory.MAPNIK)
            mv.setMultiTouchControls(true)
            mv.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            mv.setMinZoomLevel(MIN_MAP_ZOOM)
            mv.applyTipperLook(dark)
            mv.controller.setZoom(START_ZOOM)
        }
    }
    DisposableEffect(Unit) {
        map.onResume()
        MapViewDisposableEffect(map)
    }
    // The selected zone's stored outline is loaded once per zone, so later emissions (after a
    // save) don't overwrite edits in progress.
    LaunchedEffect(selected) {
        val (id, vertices) = selected
        if (id == null) {
            if (selectedId.value == null && loadedZone.value != null) {
                points.clear()
                loadedZone.value = null
            }
        } else if (loadedZone.value != id) {
            loadedZone.value = id
            points.clear()
            points.addAll(vertices.sortedBy { it.ordinal }.map { GeoPoint(it.latitude, it.longitude) })
            fitMapTo(map, points.toList())
        }
    }
    LaunchedEffect(showRename.value) {
        if (showRename.value) renameText.value = selectedZone?.name.orEmpty()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                // The content classes are called directly: a class is no composable lambda object.
                title = { ZoneTitleText(selectedZone)() },
                navigationIcon = { BackButtonIcon(onBack)() },
                actions = { TopBarActions(selectedZone, menuOpen, activeZone, viewModel, showRename, showDelete)(this) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                zones.value.forEach { zone ->
                    FilterChip(
                        selected = zone.id == selectedId.value,
                        onClick = { viewModel.select(zone.id) },
                        label = { Text(if (zone.id == activeZone.value?.id) "${zone.name} · active" else zone.name) },
                    )
                }
                AssistChip(
                    onClick = { setName(name, ""); setShowCreate(showCreate, true) },
                    label = { Text("New zone") },
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                AndroidView(
                    factory = { map },
                    modifier = Modifier.fillMaxSize(),
                    update = { mv ->
                        mv.overlays.clear()
                        mv.overlays.add(MapEventsOverlay(TapPointReceiver(points)))
                        if (points.size >= 2) {
                            mv.overlays.add(Polygon(mv).apply { setPoints(points.toList()) })
                        }
                        points.forEachIndexed { i, p ->
                            mv.overlays.add(
                                Marker(mv).apply {
                                    position = p
                                    isDraggable = true
                                    relatedObject = i
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                    setOnMarkerDragListener(VertexDragListener(points))
                                },
                            )
                        }
                        mv.invalidate()
                    },
                )
            }
            if (selectedZone == null) {
                Text(
                    if (zones.value.isEmpty()) "Add a zone, then tap the map to outline it."
                    else "Pick a zone to edit its outline.",
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
            VertexButtonsRow(points, selectedId, viewModel).Content()
        }
    }

    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = HideCreateAction(showCreate),
            confirmButton = { TextButton(onClick = CreateZoneAction(viewModel, name, zones, showCreate)) { Text("Create") } },
            dismissButton = { TextButton(onClick = HideCreateAction(showCreate)) { Text("Cancel") } },
            title = { Text("New zone") },
            text = { OutlinedTextField(getName(name), NameChangeAction(name), label = { Text("Zone name") }, singleLine = true) },
        )
    }
    if (showRename.value && selectedZone != null) {
        AlertDialog(
            onDismissRequest = HideRenameDialogAction(showRename),
            confirmButton = { TextButton(onClick = RenameZoneAction(viewModel, selectedZone, renameText, showRename)) { Text("Rename") } },
            dismissButton = { TextButton(onClick = HideRenameDialogAction(showRename)) { Text("Cancel") } },
            title = { Text("Rename zone") },
            text = { OutlinedTextField(renameText.value, NameInputChangeAction(renameText), label = { Text("Zone name") }, singleLine = true) },
        )
    }
    if (showDelete.value && selectedZone != null) {
        AlertDialog(
            onDismissRequest = HideDeleteDialogAction(showDelete),
            confirmButton = { TextButton(onClick = DeleteZoneAction(viewModel, selectedZone, showDelete)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = HideDeleteDialogAction(showDelete)) { Text("Cancel") } },
            title = { Text("Delete ${selectedZone.name}?") },
            text = { Text("The zone and its outline are removed.") },
        )
    }
}

internal fun getName(name: State<String>): String = name.value

internal fun setName(name: MutableState<String>, value: String) {
    name.value = value
}

internal fun getZones(zones: State<List<Zone>>): List<Zone> = zones.value

internal fun setShowCreate(showCreate: MutableState<Boolean>, value: Boolean) {
    showCreate.value = value
}

internal fun getSelectedId(selectedId: State<Long?>): Long? = selectedId.value

/** Removes every vertex of the outline being drawn. */
internal class ClearPointsAction(private val points: SnapshotStateList<GeoPoint>) : () -> Unit {
    override fun invoke() {
        points.clear()
    }
}

/** Removes the vertex added last. */
internal class RemoveLastVertexAction(private val points: SnapshotStateList<GeoPoint>) : () -> Unit {
    override fun invoke() {
        if (points.isNotEmpty()) points.removeAt(points.lastIndex)
    }
}

internal object ZoneEditorButtonLabels {
    val clearPointsLabel: @Composable RowScope.() -> Unit = { Text("Clear") }
    val removeLastVertexLabel: @Composable RowScope.() -> Unit = { Text("Undo last") }
}
