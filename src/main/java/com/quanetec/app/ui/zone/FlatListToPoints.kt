/*
 * Turns a flat list of alternating latitude and longitude values back into an observable point
 * list.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.util.GeoPoint

internal object FlatListToPoints : (List<Double>) -> SnapshotStateList<GeoPoint> {
    override fun invoke(flat: List<Double>): SnapshotStateList<GeoPoint> {
        val list = mutableStateListOf<GeoPoint>()
        var i = 0
        // Values are read in pairs, and an odd trailing value is dropped, so [1.0, 2.0, 3.0]
        // yields one point.
        while (i + 1 < flat.size) {
            list.add(GeoPoint(flat[i], flat[i + 1]))
            i += 2
        }
        return list
    }
}
