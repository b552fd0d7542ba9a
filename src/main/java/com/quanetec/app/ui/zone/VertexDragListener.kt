/*
 * Commits a vertex marker's final position to the point list when its drag ends, and in-progress
 * moves change nothing.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class VertexDragListener(private val points: SnapshotStateList<GeoPoint>) :
    Marker.OnMarkerDragListener {
    override fun onMarkerDragStart(marker: Marker) {}
    override fun onMarkerDragEnd(marker: Marker) {
        // Markers without an Int index, or with an index now out of range, are ignored.
        val idx = marker.relatedObject as? Int ?: return
        if (idx in points.indices) {
            points[idx] = marker.position
        }
    }
    override fun onMarkerDrag(marker: Marker) {}
}
