/*
 * Sends the current points to the view model as latitude, longitude pairs for the selected zone.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.util.GeoPoint

internal class SaveVerticesAction(
    private val selectedId: State<Long?>,
    private val viewModel: ZoneEditorViewModel,
    private val points: SnapshotStateList<GeoPoint>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no zone is selected.
        val id = getSelectedId(selectedId) ?: return
        viewModel.saveVertices(id, points.map { it.latitude to it.longitude })
    }
}
