/*
 * Appends each confirmed single-tap location as the outline's last vertex and reports the tap as
 * handled.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

internal class TapPointReceiver(private val points: SnapshotStateList<GeoPoint>) :
    MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        points.add(p)
        return true
    }
    /**
     * Long presses are not consumed and add no vertex.
     */
    override fun longPressHelper(p: GeoPoint): Boolean = false
}
