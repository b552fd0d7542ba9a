/*
 * Converts the point list into plain doubles when saving through a SaverScope, and
 * FlatListToPoints reverses this.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.util.GeoPoint

// Stores each point as a consecutive latitude, longitude pair
internal object PointsFlattener :
    (SaverScope, SnapshotStateList<GeoPoint>) -> List<Double> {
    override fun invoke(scope: SaverScope, list: SnapshotStateList<GeoPoint>): List<Double> {
        val flat = mutableListOf<Double>()
        // Two points give four values in the order lat1, lon1, lat2, lon2, and an empty list stays
        // empty.
        list.forEach { flat.addAll(listOf(it.latitude, it.longitude)) }
        return flat
    }
}
