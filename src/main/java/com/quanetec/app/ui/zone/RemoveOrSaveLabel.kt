/*
 * Labels the save button by point count: with no points the save sends an empty vertex list, so it
 * reads "Remove outline", and otherwise it reads "Save".
 */
package com.quanetec.app.ui.zone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.osmdroid.util.GeoPoint

internal class RemoveOrSaveLabel(private val points: SnapshotStateList<GeoPoint>) {
    @Composable
    fun RowScope.Content() {
        Text(if (points.isEmpty()) "Remove outline" else "Save")
    }
}
