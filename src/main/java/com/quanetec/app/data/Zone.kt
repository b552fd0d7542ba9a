package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named zone used to group logged samples.
 */
@Entity(tableName = "zones")
data class Zone(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    /** True for the zone that is currently logging. */
    val active: Boolean = false,
)
