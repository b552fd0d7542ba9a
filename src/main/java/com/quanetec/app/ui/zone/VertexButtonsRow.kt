/*
 * Lays out a full-width row of three equal-width buttons that act on the shared point list: clear,
 * remove last vertex, and save. Each button reads the snapshot list during composition, so its
 * enabled state is recomputed whenever vertices are added, moved or removed. The first two buttons
 * need at least one point.
 */
package com.quanetec.app.ui.zone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.osmdroid.util.GeoPoint

internal class VertexButtonsRow(
    private val points: SnapshotStateList<GeoPoint>,
    private val selectedId: State<Long?>,
    private val viewModel: ZoneEditorViewModel,
) {
    @Composable
    fun Content() {
        // Only one or two points keep Save disabled. Zero points enable it and send an empty list,
        // and three or more points also enable it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // remember keyed on points keeps one handler across recompositions and replaces it
            // only if a different list is passed in, whereas the save action is rebuilt every
            // time.
            OutlinedButton(
                remember(points) { ClearPointsAction(points) },
                modifier = Modifier.weight(1f),
                enabled = points.isNotEmpty(),
                content = ZoneEditorButtonLabels.clearPointsLabel,
            )
            OutlinedButton(
                remember(points) { RemoveLastVertexAction(points) },
                modifier = Modifier.weight(1f),
                enabled = points.isNotEmpty(),
                content = ZoneEditorButtonLabels.removeLastVertexLabel,
            )
            // Saving needs a selected zone and either a closed outline or no points at all
            Button(
                SaveVerticesAction(selectedId, viewModel, points),
                modifier = Modifier.weight(1f),
                enabled = getSelectedId(selectedId) != null && (points.size >= 3 || points.isEmpty()),
                content = { with(RemoveOrSaveLabel(points)) { Content() } },
            )
        }
    }
}
