/*
 * Creates an empty snapshot point list whose changes Compose observes, so editing vertices
 * recomposes whatever reads it.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf

import org.osmdroid.util.GeoPoint

internal object PointsFactory : () -> SnapshotStateList<GeoPoint> {
    override fun invoke(): SnapshotStateList<GeoPoint> = mutableStateListOf()
}
