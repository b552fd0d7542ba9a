package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One captured GPS point of a zone outline. Ordered by [ordinal] within its zone. */
@Entity(tableName = "zone_vertices")
data class ZoneVertex(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val zoneId: Long = 0,
    val ordinal: Int,                 // position within the zone outline
    val latitude: Double,
    val longitude: Double,
)
